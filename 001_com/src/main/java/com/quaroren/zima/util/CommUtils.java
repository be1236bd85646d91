/*
 * Exposes the native routines of the eminterface library through one eagerly created instance; the
 * Java side declares only their signatures and int results.
 */
package com.quaroren.zima.util;

public class CommUtils {

    static {
        System.loadLibrary("eminterface");
    }



    private static CommUtils instance = new CommUtils();

    /**
     * The constructor is private, so the object that getInstance returns is the only instance.
     */
    private CommUtils(){}

    public static CommUtils getInstance() {

        return instance;
    }

    public native int init(final Object reader, byte m, byte[] k, byte d);
    public native int setReader(final com.quaroren.zima.util.ble.DeviceConnection reader);
    public native int getBKey(String uid, byte[] skey);
    public native int getNKey(String uid, byte[] skey);
    public native int initBKey(byte[] key);
    public native int encAes(byte[] dat, int len, int keyType);
    public native int encodeSendData(int cmd, int length, byte[] dats,byte[] buff);
    public native int decodeRecvData(int cmd, int dataLength, byte[] dats, byte[] buff);

}
