/*
 * Opens a reader on the port and baud rate given as arguments, sends the third argument as a
 * command, then prints the version, every return code and the reply.
 */
import com.fenvavio.Crtdrive;

/** Arguments: port, baud rate, command. */
public class CrtdriveExample {
    public static void main(String[] args) {
        Crtdrive drive = new Crtdrive();
        int handle = drive.R_Open(args[0], Integer.parseInt(args[1]));
        byte[] reply = new byte[1024];
        // Single-element array the call fills with the reply length, so the string below covers
        // only the bytes returned.
        int[] length = new int[1];
        int ret = drive.R_ExeCommandS(handle, args[2], args[2].length(), reply, length);
        System.out.printf("%s: R_Open %d, R_ExeCommandS %d, R_Close %d, reply %s%n", drive.getVersion(), handle, ret,
                drive.R_Close(handle), new String(reply, 0, length[0]));
    }
}
