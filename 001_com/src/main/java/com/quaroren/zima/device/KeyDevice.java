/*
 * Drives a key device over the DeviceProtocol exchange. Each device call fills a 300-byte send
 * buffer, calls transceive with a one-byte function code, and decodes the reply into public fields
 * or into authList and logList. readKeyInfo sets deviceName, versionCode, keyTime, sessionKey and
 * hasExtra. readOperLogPage reads hasExtra, so log times decode as intended only after readKeyInfo
 * has run. readAuthList and the two log readers clear their list and refill it page by page. A
 * negative transceive result is passed straight back to the caller.
 */
package com.quaroren.zima.device;

import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.data.entity.KeyOperLog;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils2;

import java.sql.Timestamp;
import java.util.ArrayList;

public class KeyDevice extends DeviceProtocol {
    /**
     * Set by readKeyInfo from the challenge check: true only when reply bytes 13-16 match the
     * first four bytes of randomData.
     */
    public boolean keyValid = false;
    /**
     * Set when the key info reply carries the two extra bytes. In readOperLogPage it selects
     * second-resolution log times over minute-resolution ones.
     */
    public boolean hasExtra = false;
    public byte keyType = 0;   // 为1时cardId有效
    public String cardId = "";
    /**
     * Decoded by readKeyInfo from reply bytes 9-12 as seconds after StringUtils2.MIN_TIMESTAMP.
     */
    public Timestamp keyTime;

    public ArrayList<KeyAuthInterval> authList = new ArrayList<KeyAuthInterval>();
    public ArrayList<KeyOperLog> logList = new ArrayList<KeyOperLog>();
    public Timestamp syncTime;
    public boolean aborted = false;

    /**
     * When on, isSpecialKey returns true whatever deviceName is.
     */
    private boolean forceAuth = false;

    /**
     * readKeyInfo writes only the first 8 bytes: reply bytes 9-12, copied twice.
     */
    public byte[] sessionKey = new byte[16];

    /**
     * Filled by configure. Unrecognised codes are replaced by defaults, so after a successful
     * configure these hold only the listed values.
     */
    public int typeCode = 0, subTypeCode = 0;
    public int doorSensor = 0, powerModal = 0;   // the two extra info bytes (hasExtra)

    public KeyDevice(CommUtils utils) {
        super();
        this.utils = utils;
        // 2 marks the peer as a key; setLockDevice switches this to 1.
        deviceType = 2;
    }

    // the BLE peer is a lock: firmware data and commands then go out with the lock's function codes
    public void setLockDevice(boolean lock) {
        deviceType = (byte) (lock ? 1 : 2);
    }

    /**
     * Derives the device key for keyName into the caller's bKey, then hands it to utils.initBKey
     * as the encryption key. The return value is always 0.
     */
    public int initKeys(String keyName, byte[] bKey) {
        //获取设备密钥
        utils.getBKey(keyName, bKey);

        //设置加解密密钥
        utils.initBKey(bKey);
        return 0;
    }

    public boolean isSpecialKey() {
        boolean special = StringUtils2.isStringEqual(deviceName, "20000010221501") || StringUtils2.isStringEqual(deviceName, "20000010221601");
        return forceAuth || special;
    }

    public int authenticate() {
        //发送认证数据
        byte[] rKey = new byte[32];
        // The fixed block fills bytes 0-15 of the auth frame, and the key derived from deviceName
        // follows it. deviceName must already be set, for example by readKeyInfo.
        byte[] hKey = StringUtils2.hexToBytes("0123456789abcdefefcdab8967452301");

        utils.getBKey(deviceName, rKey);
        return sendAuth(hKey, rKey);
    }

    /*
    keyData为16字节hKey, aesKey为rKey
     */
    public int sendAuth(byte[] keyData, byte[] aesKey) {

        int[] len = new int[1];
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];

        // The key is copied from offset 16, but only 32 bytes are sent. With a 32-byte rKey, just
        // its first 16 bytes reach the device.
        System.arraycopy(keyData, 0, sendData, 0, keyData.length);
        System.arraycopy(aesKey, 0, sendData, 16, aesKey.length);

        int ret = transceive((byte) 0x40, sendData, 32, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }


    public int queryAuthCount(int[] count) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        int ret = transceive((byte) 0x49, sendData, 0, receiveData, len);
        if (ret < 0) return ret;

        // The count is big-endian over bytes 0-1. For example, 0x01 0x02 gives 258.
        count[0] = (receiveData[0] & 0xff) * 256 + (receiveData[1] & 0xff);
        return 0;
    }

    public void setForceAuth(boolean on) {
        forceAuth = on;
    }


    public int syncTime(Timestamp ts) {
        //同步设备时间
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // The time is sent as seconds after MIN_TIMESTAMP, big-endian in bytes 1-4 after a zero
        // byte 0. Only the low 32 bits of seconds are kept.
        long seconds = (ts.getTime() - StringUtils2.MIN_TIMESTAMP.getTime()) / 1000;

        sendData[0] = (byte)0;
        sendData[1] = (byte)(seconds>>24 & 0xff);
        sendData[2] = (byte)(seconds>>16 & 0xff);
        sendData[3] = (byte)(seconds>>8 & 0xff);
        sendData[4] = (byte)(seconds & 0xff);

        int ret = transceive((byte) 0x46, sendData, 5, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int configure(int mode) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        sendData[0] = (byte) (mode & 0xff);

        // These four fields are cleared before the exchange, so a failed call leaves them at zero
        // rather than at stale values.
        typeCode = 0;
        subTypeCode = 0;
        sequence = 0;
        retries = 0;

        int ret = transceive((byte) 0x6b, sendData, 1, receiveData, len);
        if (ret < 0) return ret;

        if (ret < 2) {
            setErrorCode(-4);
            return errorCode;
        }

        typeCode = (receiveData[1]&0xff);
        subTypeCode = (receiveData[2]&0xff);

        // An unknown type falls back to 0xab, and an unknown subtype to 0xc1.
        if (typeCode!=0xaa && typeCode!=0xab && typeCode!=0xa1) {
            typeCode = 0xab;
        }

        if (subTypeCode!=0xc0 && subTypeCode!=0xc1) {
            subTypeCode = 0xc1;
        }

        // Optional byte 3 holds a flag: bit 7 sets sequence, and the low nibble gives retries. For
        // example, 0x83 gives sequence 1 and retries 3.
        if (len[0]>3) {
            if ((receiveData[3]&0x80) != 0) {
                sequence = 1;
            } else {
                sequence = 0;
            }
            retries = (byte)(receiveData[3] & 0x0f);
        }

        return 0;
    }

    public int resetCard(){
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        sendData[0] = 0;
        // Sends three zero bytes under 0x66, the same code readStatus waits for.
        int ret = transceive((byte) 0x66, sendData, 3, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    @Override
    public int getStatus() {
        // Bit 15 marks a progress value held in the lower bits, capped at 100. For example, 0x8032
        // gives 50, 0x80C8 gives 100, and a status without bit 15 gives 0.
        if ((status & 0x8000) != 0) {
            int progress = status - 0x8000;
            return progress > 100 ? 100 : progress;
        }
        return 0;
    }

    public int addAuthInterval(KeyAuthInterval auth) {
        return writeAuthInterval(auth.lockId, auth.NKey, auth.workerId, auth.start, auth.end);
    }

    /**
     * Builds the 32-byte record that readAuthPage decodes: 0xa0 marker, lock id at 1-6, a zero
     * byte at 7, start minutes at 8-10, end minutes at 11-13, workerId at 14-17, and 8 derived key
     * bytes at 18-25.
     */
    public int writeAuthInterval(String lockId, String nKey, int workerId, Timestamp start, Timestamp end) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        sendData[0] = (byte) 0xa0;
        byte[] nKeyData = StringUtils2.hexToBytes(lockId);
        System.arraycopy(nKeyData, 0, sendData, 1, nKeyData.length);
        // This zero is written after the id copy. A 14-digit id, such as one read back by
        // readAuthPage, spans bytes 1-7, and its seventh byte is replaced here.
        sendData[7] = (byte) 0;

        long startSeconds = (start.getTime() - StringUtils2.MIN_TIMESTAMP.getTime()) / 1000;
        // Times are stored in minutes, in 24 bits. Any span beyond 16777215 minutes after
        // MIN_TIMESTAMP loses its high bits.
        long startMinutes = startSeconds / 60;
        sendData[8] = (byte) (startMinutes >> 16 & 0xff);
        sendData[9] = (byte) (startMinutes >> 8 & 0xff);
        sendData[10] = (byte) (startMinutes & 0xff);

        long endSeconds = (end.getTime() - StringUtils2.MIN_TIMESTAMP.getTime()) / 1000;
        long endMinutes = endSeconds / 60;
        sendData[11] = (byte) (endMinutes >> 16 & 0xff);
        sendData[12] = (byte) (endMinutes >> 8 & 0xff);
        sendData[13] = (byte) (endMinutes & 0xff);

        sendData[14] = (byte) (workerId >> 24 & 0xff);
        sendData[15] = (byte) (workerId >> 16 & 0xff);
        sendData[16] = (byte) (workerId >> 8 & 0xff);
        sendData[17] = (byte) (workerId & 0xff);

        byte[] authKey = new byte[32];
        utils.getNKey(nKey, authKey);
        System.arraycopy(authKey, 0, sendData, 18, 8);

        int ret = transceive((byte) 0x48, sendData, 32, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int setOwner(String ownerId) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        byte[] ownerIdData = StringUtils2.hexToBytes(ownerId);
        // The hex owner id fills the start of the 32-byte frame, and the rest stays zero.
        System.arraycopy(ownerIdData, 0, sendData, 0, ownerIdData.length);
        int ret = transceive((byte) 0x67, sendData, 32, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int setSerial(long serialNumber) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // Only the low 32 bits of serialNumber are sent, big-endian.
        sendData[0] = (byte) (serialNumber >> 24 & 0xff);
        sendData[1] = (byte) (serialNumber >> 16 & 0xff);
        sendData[2] = (byte) (serialNumber >> 8 & 0xff);
        sendData[3] = (byte) (serialNumber & 0xff);

        int ret = transceive((byte) 0x68, sendData, 4, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int resetPassword(){
        return setPassword("FFFFFFFFFFFF");
    }

    public int setPassword(String zimaPassword) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // Exactly 6 bytes are sent. A shorter hex string is padded with zeros, and extra bytes are
        // copied but not sent.
        byte[] passwordData = StringUtils2.hexToBytes(zimaPassword);

        System.arraycopy(passwordData, 0, sendData, 0, passwordData.length);
        int ret = transceive((byte) 0x4b, sendData, 6, receiveData, len);
        if (ret < 0) return ret;
        return 0;
    }

    public int clearAll() {
        //清空密钥锁保存的所有的密码信息和操作记录
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // Sends six zero bytes; the device clears its stored passwords and operation records.
        int ret = transceive((byte) 0x41, sendData, 6, receiveData, len);
        if (ret < 0) return ret;

        return 0;
    }

    public int readAuthList() {
        //icount为授权总数，readPageCount为每页实际读回的数量
        int[] icount = new int[1];
        int[] readPageCount = new int[1];

        // authList is cleared only after the count query succeeds. A failed query keeps the old
        // list, while a failure mid-loop leaves a partial one.
        int ret = queryAuthCount(icount);
        if (ret != 0) return ret;

        authList.clear();

        if (icount[0] > 0) {
            int index = 0;

            // Pages are requested at indexes 0, 3, 6 and so on. The loop stops on a short page or
            // once index reaches the count. For example, a count of 7 reads indexes 0, 3 and 6.
            do {
                ret = readAuthPage(index, authList, readPageCount);
                if (ret != 0) return ret;

                if (readPageCount[0] < 3) break;
                index += 3;
            } while (index < icount[0]);
        }

        return 0;
    }

    /**
     * No count is queried. The page size is learned from the replies: a page with fewer records
     * than the previous one (at least 3) ends the read. For example, pages of 4, 4 and 2 read
     * indexes 0, 4 and 8, giving 10 logs.
     */
    public int readOperLogs() {
        logList.clear();
        int[] readPageCount = new int[1];
        // 本页条数少于上一页时结束
        int minCount = 3;
        int index = 0;

        while (true) {
            // readOperLogPage only increments pcount, so it must be zeroed before each page.
            readPageCount[0] = 0;
            int ret = readOperLogPage(index, logList, readPageCount);

            if (ret != 0) return ret;
            if (readPageCount[0] < minCount) return 0;
            minCount = readPageCount[0];
            index += minCount;
        }
    }

    // 读取记录直到达到count条
    public int readOperLogsUpTo(int count) {
        // A count of 0 returns without clearing logList. Whole pages are kept, so more than count
        // logs can result. For example, count 5 with pages of 3 reads indexes 0 and 3, giving 6
        // logs.
        if (count == 0) return 0;
        logList.clear();
        int[] readPageCount = new int[1];
        // 本页条数少于上一页时结束
        int minCount = 3;
        int index = 0;

        do {
            readPageCount[0] = 0;
            int ret = readOperLogPage(index, logList, readPageCount);

            if (ret != 0) return ret;
            if (readPageCount[0] < minCount) return 0;
            minCount = readPageCount[0];
            index += minCount;
        } while (index < count);

        return 0;
    }

    @Override
    public String toString() {
        return "ZimaKey{" +
                "keyTime=" + keyTime +
                ", authList=" + authList +
                ", logList=" + logList +
                '}';
    }

    public int init() {
        // Re-derives and installs the key for the current deviceName.
        initKey(deviceName);
        return 0;
    }

    public int initKey(String keyName) {
        // Uses a fresh 16-byte scratch buffer for initKeys.
        initKeys(keyName, new byte[16]);
        return 0;
    }

    public int readKeyInfo() {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];
        // The challenge is 16 random bytes sent in plain form. utils.encAes then runs over the
        // buffer, and its bytes 12-15 are appended, making a 20-byte frame.
        byte[] randomData = new byte[16];

        random.nextBytes(randomData);
        //读取钥匙信息
        System.arraycopy(randomData, 0, sendData, 0, 16);
        utils.encAes(randomData, 0, 16);
        System.arraycopy(randomData, 12, sendData, 16, 4);

        int ret = transceive((byte) 0x45, sendData, 20, receiveData, len);
        if (ret < 0) return ret;

        // The 6-byte id at reply bytes 1-6 becomes 12 hex digits plus the suffix "01". Bytes 7-8
        // give the big-endian version.
        deviceName = StringUtils2.toHexString(receiveData, 1, 6) + "01";
        keyValid = receiveData[0] == 0;
        versionCode = (receiveData[7] & 0xff) * 256 + (receiveData[8] & 0xff);

        System.arraycopy(receiveData, 9, sessionKey, 0, 4);
        System.arraycopy(receiveData, 9, sessionKey, 4, 4);

        long iSeconds = (receiveData[9] & 0xff) * 16777216L + (receiveData[10] & 0xff) * 65536L + (receiveData[11] & 0xff) * 256L + (receiveData[12] & 0xff);
        keyTime = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + iSeconds * 1000);

        byte b1 = receiveData[13];
        byte b2 = receiveData[14];
        byte b3 = receiveData[15];
        byte b4 = receiveData[16];

        // The echo check compares reply bytes 13-16 with randomData as encAes left it, and this
        // result is what keyValid holds afterwards.
        if (b1 == randomData[0] && b2 == randomData[1] && b3 == randomData[2] && b4 == randomData[3]) {
            keyValid = true;
        } else {
            keyValid = false;
        }

        // Optional tail fields are read in order, each only if len covers it, so their offsets
        // shift with what came before. For example, with len 25: payload 17-18, extra 19-20,
        // status 21-22, serial 23-24.
        int index = 17;
        payloadText = "";
        if (len[0] >= index + 2) {
            payloadText = StringUtils2.toHexString(receiveData, 17, 2);
            index += 2;
        }
        hasExtra = false;
        if (len[0] >= index + 2) {
            hasExtra = true;
            byte b5 = receiveData[index];
            byte b6 = receiveData[index + 1];
            doorSensor = b5 & 0xff;
            powerModal = b6 & 0xff;
            index += 2;
        }

        serialNumber = "";
        status = 0;
        if (len[0] >= index + 4) {
            status = (receiveData[index] & 0xff) * 256 + (receiveData[index+1] & 0xff);
            index += 2;
            serialNumber = StringUtils2.toHexString(receiveData, index, 2);
            index += 2;
        }

        // The flag byte is read only when len is at least 26. Its low nibble gives timeoutMs, and
        // a clear bit 7 means connected.
        timeoutMs = 0;
        connected = false;
        if (len[0] >= 26) {
            timeoutMs = receiveData[index] & 0x0f;
            connected = (receiveData[index] & 0x80) != 0 ? false : true;
        }

        // On a failed check, the key is re-derived from the newly read deviceName. The method
        // still returns 0, so callers must check keyValid.
        if (!keyValid) {
            //密钥验证失败，重新初始化密钥
            init();
        }
        return 0;
    }

    // 获取当前结果
    public int readStatus() {
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        // Waits for a 0x66 reply without sending anything, such as the one resetCard triggers.
        int ret = receiveData(0x66, receiveData, len);
        if (ret < 0) return ret;

        ret = len[0];
        keyType = receiveData[0];
        byte b1 = receiveData[1];
        byte b2 = receiveData[2];

        cardId = "";
        // Type 0x01 carries a card id at bytes 3-8. Type 0x10 carries a big-endian status at bytes
        // 3-4, which getStatus turns into progress.
        if (keyType == 0x01 && ret > 3) {
            cardId = StringUtils2.toHexString(receiveData, 3, 6) + "01";
        }

        if (keyType == 0x10 && ret > 3) {
            status = (receiveData[3]&0xff) * 256 + (receiveData[4]&0xff);
            byte b3 = receiveData[5];
        }
        return 0;
    }

    public int readAuthPage(int index, ArrayList<KeyAuthInterval> authList, int[] icount) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        sendData[0] = (byte) (index >> 8 & 0xff);
        sendData[1] = (byte) (index & 0xff);

        //发送
        int ret = transceive((byte) 0x4a, sendData, 2, receiveData, len);
        if (ret < 0) return ret;

        // Records are 32 bytes long, and any trailing partial record is ignored. Records without
        // the 0xA0 marker are skipped and not counted. Results are appended to the caller's list
        // without clearing it.
        int dataCount = len[0] / 32;
        icount[0] = 0;

        for (int n = 0; n < dataCount; n++) {
            int offset = n * 32;
            if ((receiveData[offset] & 0xff) == 0xA0) {
                KeyAuthInterval auth = new KeyAuthInterval();

                offset += 1;
                auth.lockId = StringUtils2.toHexString(receiveData, offset, 6) + "01";
                // 跳过锁编号后的1字节
                offset += 7;

                long iStart = (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);
                auth.start = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + iStart * 1000 * 60);

                long iEnd = (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);
                auth.end = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + iEnd * 1000 * 60);

                long workerId = (receiveData[offset++] & 0xff) * 16777216 + (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);
                auth.workerId = (int) workerId;

                auth.NKey = StringUtils2.toHexString(receiveData, offset, 8);

                authList.add(auth);
                icount[0]++;
            }
        }

        return 0;
    }

    public int readOperLogPage(int index, ArrayList<KeyOperLog> logList, int[] pcount) {
        byte[] sendData = new byte[300];
        byte[] receiveData = new byte[300];
        int[] len = new int[1];

        sendData[0] = (byte) (index >> 8 & 0xff);
        sendData[1] = (byte) (index & 0xff);
        int ret = transceive((byte) 0x4c, sendData, 2, receiveData, len);
        if (ret < 0) return ret;

        int dataCount = len[0] / 16;
        for (int n = 0; n < dataCount; n++) {
            int offset = n * 16;
            int type = receiveData[offset] & 0xff;
            // Odd types 0x51, 0x53 and 0x55 are folded onto 0x50, 0x52 and 0x54. Other types are
            // skipped and not counted in pcount.
            if (type == 0x51 || type == 0x53 || type == 0x55) type--;

            if (type == 0x50 || type == 0x52 || type == 0x54) {
                KeyOperLog log = new KeyOperLog();

                log.mainType = type;
                offset += 1;

                // lockId
                log.lockId = StringUtils2.toHexString(receiveData, offset, 6) + "01";
                offset += 6;

                // operationType
                log.operType = receiveData[offset++] & 0xff;

                long time = (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);

                // With hasExtra, three bytes plus one more form a seconds value. For example, 00
                // 01 00 then 0x10 gives 65552 seconds. Without it, the three bytes are minutes
                // (0x000100 is 256 minutes), and the worker id starts one byte earlier.
                if (hasExtra) {
                    long b1 = receiveData[offset++] & 0xff;
                    log.operTime = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + (time * 256 + b1) * 1000);
                } else {
                    log.operTime = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + time * 1000 * 60);
                }

                // employeeID
                long iWorkerId = (receiveData[offset++] & 0xff) * 16777216 + (receiveData[offset++] & 0xff) * 65536 + (receiveData[offset++] & 0xff) * 256 + (receiveData[offset++] & 0xff);
                log.workerId = (int) iWorkerId;

                logList.add(log);
                pcount[0]++;
            }
        }

        return 0;
    }
}
