/*
 * Robolectric tests drive a Crtdriver from getInstance() through USB and serial sessions, and a
 * separately constructed Crtdrive through a serial session. Serial ports are named pipes made by
 * fifo(), so opening a path works without hardware. The USB test registers a device with the wrong
 * product id, then the right one, and expects U_Open to return 2 and then 0 before it sends a
 * command. The logging variant passes a raw file descriptor to the *2 methods and then checks the
 * written log.
 */
package com.fenvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CrtdriverTest {
    private final Crtdriver driver = Crtdriver.getInstance();
    /**
     * Reply buffer and one-element length holder, reused by every command in a test.
     */
    private final byte[] out = new byte[64];
    private final int[] outLength = new int[1];

    private static String fifo() throws Exception {
        String path = Files.createTempDirectory("crt") + "/reader";
        // Needs the mkfifo command on the host; any non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", path).start().waitFor());
        return path;
    }

    @Test
    public void usbSessionOpensOnlyTheConfiguredReader() {
        Context context = RuntimeEnvironment.getApplication();
        // The wrong product id comes first, so the first open must fail with 2; devices
        // accumulate, so the second open sees both.
        for (int productId : new int[] {AppConfig.PID + 1, AppConfig.PID}) {
            UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
            ReflectionHelpers.setField(device, "mName", "usb");
            ReflectionHelpers.setField(device, "mVendorId", AppConfig.VID);
            ReflectionHelpers.setField(device, "mProductId", productId);
            // The true flag grants USB permission for the device.
            shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
            assertEquals(productId == AppConfig.PID ? 0 : 2, driver.U_Open(context));
        }
        assertEquals(0, driver.U_ExeCommandB("CP".getBytes(), 2, out, outLength));
        assertEquals(0, driver.U_Close());
    }

    @Test
    public void setUpAndSerialSessionsWithAndWithoutLog() throws Exception {
        File log = File.createTempFile("driver", ".log");
        int logFd = ParcelFileDescriptor.open(log, ParcelFileDescriptor.MODE_WRITE_ONLY).getFd();
        assertTrue(driver.getVersion().length() > 0);
        assertEquals(0, driver.SetLogCatModel(1));
        driver.Select_Dev(3);
        int fd = driver.R_Open(fifo(), 1000);
        assertEquals(0, driver.R_ExeCommandB(fd, "CP".getBytes(), 2, out, outLength));
        // Length 3 means only "CP0" of "CP0X" is used, and the next line expects exactly those
        // three characters back.
        assertEquals(0, driver.R_ExeCommandS(fd, "CP0X", 3, out, outLength));
        assertEquals("CP0", new String(out, 0, outLength[0]));
        assertEquals(0, driver.R_Close(fd));
        // A path that does not exist must give a negative handle.
        assertTrue(driver.R_Open("/missing", 1000) < 0);
        fd = driver.R_Open2(fifo(), 1000, logFd);
        assertEquals(0, driver.R_ExeCommandB2(fd, "CP".getBytes(), 2, out, outLength, logFd));
        assertEquals(0, driver.R_ExeCommandS2(fd, "CP", 2, out, outLength, logFd));
        driver.R_Close(fd);
        String lines = Files.readString(log.toPath());
        // The log must begin with the device number chosen by Select_Dev(3) and split into exactly
        // three lines.
        assertTrue(lines, lines.startsWith("dev 3: ") && lines.split("\n").length == 3);
    }

    @Test
    public void desktopSerialSessionAt9600Baud() throws Exception {
        // Separate Crtdrive class, tested with device 0 at 9600 baud.
        Crtdrive drive = new Crtdrive();
        assertTrue(drive.getVersion().length() > 0);
        drive.Select_Dev(0);
        int handle = drive.R_Open(fifo(), 9600);
        assertEquals(0, drive.R_ExeCommandB(handle, "CP".getBytes(), 2, out, outLength));
        assertEquals(0, drive.R_ExeCommandS(handle, "CP0", 3, out, outLength));
        assertEquals(0, drive.R_Close(handle));
    }
}
