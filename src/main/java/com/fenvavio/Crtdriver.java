/*
 * Wraps a native driver library behind one lazily created shared instance, with calls to open,
 * command and close a device. For USB, U_Open(Context) scans attached devices for the IDs in
 * AppConfig, opens the first match through UsbManager and passes its file descriptor to the
 * private native U_Open. The R_ calls take a descriptor argument, while the U_ command and close
 * calls take none.
 */
package com.fenvavio;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.Iterator;

public class Crtdriver {
    String TAG = "crtdriver_so";

    static {
        // 加载本地库
        try {
            // A missing library is swallowed here, so the class still loads, but any native method
            // then throws UnsatisfiedLinkError when called.
            System.loadLibrary("crtdriver");
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }
    }

    private static Crtdriver mCrtdriver = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Crtdriver getInstance() {
        if (mCrtdriver == null) {
            mCrtdriver = new Crtdriver();
        }

        return mCrtdriver;
    }

    public native String getVersion();

    public native int SetLogCatModel(int intlog);


    public native void Select_Dev(int index);

    public native int R_Open(String lpszName, int iTimeout);

    public native int R_Open2(String lpszName, int iTimeout, int logfd);

    public native int R_Close(int fd);

    /**
     * Called only from U_Open(Context), which supplies the descriptor of an open
     * UsbDeviceConnection.
     */
    private native int U_Open(int fd);

    public native int U_Close();


    public native int R_ExeCommandS(int fd, String lpszCommand, int uInLen, byte[] lpOutData,
                                    int[] lpOutDataLength);
    public native int R_ExeCommandB(int fd, byte[] lpszCommand, int uInLen, byte[] lpOutData,
                                    int[] lpOutDataLength);

    public native int R_ExeCommandS2(int fd, String lpszCommand, int uInLen, byte[] lpOutData,
                                     int[] lpOutDataLength, int logFd);
    public native int R_ExeCommandB2(int fd, byte[] lpszCommand, int uInLen, byte[] lpOutData,
                                     int[] lpOutDataLength, int logFd);
    public native int U_ExeCommandB(byte[] lpszCommand, int uInLen, byte[] lpOutData, int[] lpOutDataLength);



    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int U_Open(Context mContext) {
        UsbManager mUsbManager;
        UsbDevice usbDevice = null;
        boolean hasFound = false;
        int fd = 0;
        String strlog = "";
        int iRet = 0;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();
            Log.i(TAG, usbDevice.getDeviceName() + " " + Integer.toHexString(usbDevice.getVendorId()) + " " + Integer.toHexString(usbDevice.getProductId()));
            // The IDs are compared as ints, so AppConfig's 1155 and 22288 match a device logged
            // here as 483 and 5710 in hex.
            if (AppConfig.VID == usbDevice.getVendorId() && AppConfig.PID == usbDevice.getProductId()) {
                Log.e(TAG, "找到设备 : " + usbDevice.getProductName() + ", VID = 0x" + Integer.toHexString(usbDevice.getVendorId()) + ", PID = 0x" + Integer.toHexString(usbDevice.getProductId()));
                hasFound = true;
                UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);
                if (usbDeviceConnection != null) {
                    // The connection stays open on success, so the descriptor stays open for the
                    // native layer.
                    fd = usbDeviceConnection.getFileDescriptor();
                    iRet = U_Open(fd);
                    if (iRet == 0) {
                        strlog = "onReceive--- fd = " + fd + "\nU_Open--- iRet = " + iRet;
                        strlog += "\nstrlog = Open USB successfully";
                    } else {
                        strlog = "onReceive--- fd = " + fd + "\nU_Open--- iRet = " + iRet;
                        strlog += "\nstrlog = Failed to open USB ";
                        // Any nonzero native result becomes 1, and the connection is closed so its
                        // descriptor is released.
                        iRet = 1;
                        usbDeviceConnection.close();
                    }
                    Log.i(TAG,strlog);
                } else {
                    Log.e(TAG, "UsbManager openDevice failed");
                    iRet = 3;
                }
                // Only the first matching device is tried; a failed open does not fall through to
                // other matches.
                break;
            }
        }
        // hasFound is set before opening, so an openDevice failure keeps code 3 instead of
        // becoming 2.
        if (hasFound == false) {
            Log.e(TAG, "未找到设备！请检查设备是否上电 or 通讯线是否连接");
            iRet = 2;
        }
        return iRet;
    }
}
