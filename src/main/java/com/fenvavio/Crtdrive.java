/*
 * Declares JNI bindings to the native crtdrive library, which is loaded once when this class is
 * first initialized.
 */
package com.fenvavio;

public class Crtdrive {
    public native String getVersion();
    public native void Select_Dev(int index);
    public native int R_Open(String port, int baudrate);
    public native int R_Close(int handle);
    public native int R_ExeCommandB(int handle, byte[] data, int length, byte[] res, int[] resLeng);
    public native int R_ExeCommandS(int handle, String command, int length, byte[] res, int[] resLeng);

    static {
        try {
            // Looks up the platform-specific file name, such as libcrtdrive.so on Linux or
            // crtdrive.dll on Windows, on java.library.path.
            System.loadLibrary("crtdrive");
        } catch (UnsatisfiedLinkError e) {
            // Library missing: native calls will fail when invoked
        }
    }
}
