/*
 * Drives a lock device over the same DeviceProtocol exchange. readLockInfo decodes the lock's
 * identity, version and optional fields. readLogPage decodes one page of 16-byte log records into
 * lockLogs, and readAllLogs and readLogsUpTo call it repeatedly. The setter methods push key
 * material derived by CommUtils, and time windows, to the lock. A negative transceive result is
 * passed straight back to the caller.
 */
package com.quaroren.zima.device;

import com.quaroren.zima.data.entity.LockOperLog;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils2;

import java.sql.Timestamp;
import java.util.ArrayList;

public class LockDevice extends DeviceProtocol {
    public ArrayList<LockOperLog> lockLogs = new ArrayList<>();
    /**
     * Filled by readLockInfo: the 6-byte lock id, two zero bytes, then reply bytes 13-20. hasKey
     * is true only after that copy.
     */
    byte[] lockKey = new byte[16];
    public boolean hasKey = false;
    public LockDevice(CommUtils utils) {
        super();
        this.utils = utils;
        deviceType = 1;
    }

    public int clearLogs(){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // Sends six zero bytes under 0x52 to clear the lock's records.
        int ret = transceive((byte) 0x52, sendData, 6, receiveData, len);
        if (ret < 0) return ret;

        return 0;
    }

    public int readAllLogs(){
        lockLogs.clear();
        int[] readPageCount = new int[1];
        // 本页条数少于上一页时结束
        int minCount = 3;
        int index = 0;
        while (true) {
            // readLogPage only increments pcount, so it is zeroed before each page.
            readPageCount[0] = 0;
            int ret = readLogPage(index, lockLogs, readPageCount);

            if (ret != 0) return ret;
            if (readPageCount[0] < minCount) return 0;
            minCount = readPageCount[0];
            index += minCount;
        }
    }

    // 读取记录直到达到count条
    public int readLogsUpTo(int count) {
        // A count of 0 returns without clearing lockLogs. Whole pages are kept, so the list can
        // exceed count.
        if (count == 0) return 0;
        lockLogs.clear();
        int[] readPageCount = new int[1];
        // 本页条数少于上一页时结束
        int minCount = 3;
        int index = 0;

        do {
            readPageCount[0] = 0;
            int ret = readLogPage(index, lockLogs, readPageCount);

            if (ret != 0) return ret;
            if (readPageCount[0] < minCount) return 0;
            minCount = readPageCount[0];
            index += minCount;
        } while (index < count);

        return 0;
    }

    public int readLockInfo(){

        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        //发送
        int ret = transceive((byte) 0x42, sendData, 0, receiveData, len);
        if (ret < 0) return ret;

        // 1-6: 6字节锁编号
        // 7-8: 2字节版本号
        deviceName = StringUtils2.toHexString(receiveData, 1, 6) + "01";
        versionCode = ((receiveData[7]&0xff)* 256 + (receiveData[8]&0xff));

        serialNumber = "";
        hasKey = false;
        if (len[0] >= 21) {
            byte b1 = receiveData[9];
            byte b2 = receiveData[10];

            serialNumber = StringUtils2.toHexString(receiveData, 9, 2);
            byte b3 = receiveData[11];
            byte b4 = receiveData[12];
            System.arraycopy(receiveData, 1, lockKey, 0, 6);
            lockKey[6] = (byte)0;
            lockKey[7] = (byte)0;
            System.arraycopy(receiveData, 13, lockKey, 8, 8);
            hasKey = true;
        }

        payloadText = "";
        if (len[0] >= 23){
            payloadText = StringUtils2.toHexString(receiveData, 21, 2);
        }

        timeoutMs = 0;
        connected = false;
        if (len[0] >= 24) {
            timeoutMs = receiveData[23] & 0x0f;
            // Low nibble gives timeoutMs; a clear bit 7 means connected.
            connected = (receiveData[23] & 0x80) != 0 ? false : true;
        }
        return 0;
    }

    public int readLogPage(int index, ArrayList<LockOperLog> lockLogs, int[] pcount){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        sendData[0] = (byte)(index >> 8 & 0xff);
        sendData[1] = (byte)(index & 0xff);
        int ret = transceive((byte)0x51, sendData, 2, receiveData, len);
        if (ret<0) return ret;

        //每一条工作记录占16个字节
        int dataCount = len[0] / 16;
        // Only types 0x51, 0x53 and 0x55 are kept, with the type unchanged. Other records are
        // skipped and not counted. Results are appended to the caller's list.
        for (int n = 0; n < dataCount; n++) {
            int offset = n*16;
            int type = receiveData[offset]&0xff;
            if (type==0x51 || type==0x53 || type==0x55) {
                LockOperLog log = new LockOperLog();
                log.mainType = type;
                offset += 1;

                // KeyId
                log.keyId = StringUtils2.toHexString(receiveData, offset, 6) + "01";
                offset += 6;

                // operationType
                log.operType = receiveData[offset++]&0xff;

                // Lock log times are 4-byte seconds after MIN_TIMESTAMP, unlike the key's 3-byte
                // field. The worker id follows at record bytes 12-15.
                long iTime = (receiveData[offset++] & 0xff) * 16777216L + (receiveData[offset++] & 0xff) * 65536L + (receiveData[offset++] & 0xff) * 256L + (receiveData[offset++] & 0xff);
                log.operTime = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + iTime * 1000);

                // employeeID
                long iWorkerId = (receiveData[offset++] & 0xff) * 16777216 + (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);
                log.workerId = (int) iWorkerId;

                lockLogs.add(log);
                pcount[0]++;
            }
        }

        return 0;
    }

    public int setLockKeys(String key1, String key2){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        byte[] keyData = new byte[32];

        // Only the first 8 bytes of each derived key are sent, key1 then key2, in a 16-byte frame.
        utils.getNKey(key1, keyData);
        System.arraycopy(keyData,0, sendData,0, 8);

        utils.getNKey(key2, keyData);
        System.arraycopy(keyData,0, sendData,8, 8);

        int ret = transceive((byte) 0x43, sendData, 16, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int setAuthTime(String nKey, int start, int end){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        byte[] keyData = new byte[32];

        utils.getNKey(nKey, keyData);
        // The frame holds 8 derived key bytes, then start and end as big-endian 32-bit values at
        // bytes 8-15.
        System.arraycopy(keyData,0, sendData,0, 8);
        sendData[8] = (byte) (start >> 24 & 0xff);
        sendData[9] = (byte) (start >> 16 & 0xff);
        sendData[10] = (byte) (start >> 8 & 0xff);
        sendData[11] = (byte) (start & 0xff);

        sendData[12] = (byte) (end >> 24 & 0xff);
        sendData[13] = (byte) (end >> 16 & 0xff);
        sendData[14] = (byte) (end >> 8 & 0xff);
        sendData[15] = (byte) (end & 0xff);

        sendData[16] = (byte)0x10;

        int ret = transceive((byte) 0x44, sendData, 16, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int setAuthTimeWithKey(String nKey, int start, int end, byte[] adminKey){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        byte[] keyData = new byte[32];

        utils.getNKey(nKey, keyData);
        System.arraycopy(keyData,0, sendData,0, 8);

        // With an adminKey, up to its first 8 bytes are XORed into the key bytes, and the frame
        // grows to 17 bytes to carry the 0x10 byte. For example, a 4-byte adminKey changes only
        // bytes 0-3.
        int size = 16;
        if (adminKey!=null){
            int n = Math.min(adminKey.length, 8);
            for (int i=0; i<n; i++){
                sendData[i] ^= adminKey[i];
            }
            size++;
        }

        sendData[8] = (byte) (start >> 24 & 0xff);
        sendData[9] = (byte) (start >> 16 & 0xff);
        sendData[10] = (byte) (start >> 8 & 0xff);
        sendData[11] = (byte) (start & 0xff);

        sendData[12] = (byte) (end >> 24 & 0xff);
        sendData[13] = (byte) (end >> 16 & 0xff);
        sendData[14] = (byte) (end >> 8 & 0xff);
        sendData[15] = (byte) (end & 0xff);

        sendData[16] = (byte)0x10;

        int ret = transceive((byte) 0x44, sendData, size, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }
}
