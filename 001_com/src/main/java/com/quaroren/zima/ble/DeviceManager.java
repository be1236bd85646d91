/*
 * Runs device operations one at a time on a background pool against two device objects, bleDevice
 * and wiredDevice, which init creates. Every operation method returns 0 at once, whether or not
 * its task started. Most of them do nothing while busy is set. Otherwise they set busy, and the
 * task posts a start op (1 or 2), calls the device, posts a result op and clears busy. postResult
 * updates the shared DeviceStatus and sends each op to handler as a Message, so results reach
 * callers only through that handler.
 */
package com.quaroren.zima.ble;

import android.os.Handler;
import android.os.Message;

import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.device.KeyDevice;
import com.quaroren.zima.device.LockDevice;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.DownloadResult;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.util.ble.DeviceConnection;

import java.sql.Timestamp;
import java.util.List;

public class DeviceManager {

    /**
     * Used by connectDevice, writeData, the BLE log operations and getBleState. It is null until
     * init runs.
     */
    public LockDevice bleDevice;
    /**
     * Used by the other operations, and by writeData for its session key. It is null until init
     * runs.
     */
    public KeyDevice wiredDevice;

    private static DeviceManager instance = new DeviceManager();
    public static DeviceManager getInstance(){
        return  instance;
    }

    private DeviceManager(){
    }

    /**
     * updateState changes commCode and commResult here on each postResult, but only while a
     * handler is set and only for the ops listed there.
     */
    public DeviceStatus state = new DeviceStatus();
    /**
     * While this is null, postResult drops each result and leaves state unchanged.
     */
    public Handler handler;
    /**
     * Checked at the start of most operations. Each task clears it when it finishes.
     */
    public boolean busy = false;

    /**
     * state is updated before the message is sent. what carries the op, arg1 the result, arg2 the
     * progress percent and obj the device or null.
     */
    public void postResult(int op, int result, int percent, Object obj){
        if(handler==null){
            return;
        }
        updateState(op,result);
        Message msg = new Message();
        msg.what = op;
        msg.arg1 = result;
        msg.arg2 = percent;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    // tracks the communication state according to the posted operation
    private void updateState(int op, int result){
        // Ops not listed here, such as 0x90000013, 0x90000015, 0x90000020 and Integer.MIN_VALUE,
        // leave state untouched.
        switch(op) {
            // Start marker for most tasks, including readBleStatus even though that one works on
            // bleDevice.
            case 1:
                state.commCode = 1;
                break;
            // Start marker for connectDevice, getBleInfo, queryBleItem and getBleState.
            case 2:
                state.commResult = 2;
                break;

            // These are the result ops of syncKeyAuth, readInfo, readItem, getInfo, queryStatus,
            // readStatus, queryCount, removeKeys (both outcomes), syncTime's clock sync and
            // uploadFile's block progress. They set only commCode.
            case 0x90000008:
            case 0x9000000C:
            case 0x9000000D:
            case 0x9000000E:
            case 0x9000000F:
            case 0x90000010:
            case 0x90000011:
            case 0x90000012:
            case 0x9000001C:
            case 0x9000001D:
            case 0x9000001E:
            case 0x9000001F:
            case 0x90000022:
            case 0x90000023:
            case 0x20:
            case 0x200:
            case 0x400:
            case 0x8000:
            case 0x1000000:
            case 0x10000000:
            case 0x20000000:
            case 0x40000000:
                state.commCode = 3;
                break;

            // Posted here by connectDevice (0x9000000B) and writeData (0x9000000A). These set both
            // fields.
            case 0x90000009:
            case 0x9000000A:
            case 0x9000000B:
            case 0x40:
            case 0x80:
            case 0x100:
            case 0x4000000:
                state.commCode = 3;
                state.commResult = 4;
                break;

            // These set only commResult. No task in this class posts them.
            case 0x10:
            case 0x800:
            case 0x10000:
            case 0x80000:
            case 0x08000000:
                state.commResult = 4;
                break;

            // syncTime posts this once, at its end. Success sets commCode to 3. Any other result,
            // for example -1, zeroes both fields.
            case 4:
                if(result==0) {
                    state.commCode = 3;
                }
                else{
                    state.commCode = 0;
                    state.commResult = 0;
                }
                break;

            // getBleState posts this with the lock read result, and sendFinish posts it with 0. A
            // result of 0 gives commResult 4, and anything else gives 0.
            case 8:
                if(result!=0) {
                    state.commResult = 0;
                }
                else{
                    state.commResult = 4;
                }
                break;
        }
    }


    /**
     * Calls setLockKeys with mac and id. It retries once with altMac only when the first try fails
     * with -5 and subErrorCode 6, and any other failure is posted as it is. The final result is
     * posted as 0x9000000B with bleDevice.
     */
    public int connectDevice(final String mac, final String id, final String altMac){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(2, 0, 0, null);
                int result = bleDevice.setLockKeys(mac, id);
                if(result==-5 && bleDevice.subErrorCode==6 ) {
                    result = bleDevice.setLockKeys(altMac, id);
                }
                postResult(0x9000000B, result, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Sets the lock's new keys as connectDevice does, opening it with its NKey as the server keeps it (wrapped with the
     * operator's salt, as BindDeviceActivity wraps it): unwrapped, then encoded as the app encodes a key.
     */
    public int changeNKey(String nKey, String newKey, String altKey){
        // Decryption and encoding run on the calling thread before connectDevice checks busy, so
        // they run even when the operation is skipped. The operator number comes from
        // SharedPreferencesTools, not from AppSettings.operatorNo.
        String plain = StringUtils2.decryptHex(nKey, StringUtils2.md5Bytes(SharedPreferencesTools.getOperatorNo() + "<nkey-salt>"));
        return connectDevice(AppUtils.encodeKey(plain), newKey, altKey);
    }

    /**
     * Reads the wired device's operation logs. An exception becomes result -1 instead of leaving
     * the task, so busy is still cleared.
     */
    public int readInfo(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = 0;
                try {
                    result = wiredDevice.readOperLogs();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -1;
                }
                postResult(0x90000011, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Same as readInfo, but it reads logs up to type. It posts the same 0x90000011, so the handler
     * cannot tell the two apart by op.
     */
    public int readItem(int type){
        if(busy){return 0;}
        setBusy(true);
        final int _type = type;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = 0;
                try {
                    result = wiredDevice.readOperLogsUpTo(_type);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -1;
                }
                postResult(0x90000011, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Runs wiredDevice.resetCard and posts its result as 0x9000000E.
     */
    public int getInfo(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.resetCard();
                postResult(0x9000000E, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * When wiredDevice has hasExtra set, the lock's auth time is set with the wired device's
     * session key, and otherwise without it. After a success with force on a special key, key info
     * is read again, but that read's result is not posted. The posted result stays the lock's.
     */
    public int writeData(final String mac, final int start, final int end, final boolean force){
        if(busy){return 0;};
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = 0;
                if( wiredDevice.hasExtra ) {
                    result = bleDevice.setAuthTimeWithKey(mac, start, end, wiredDevice.sessionKey);
                }
                else{
                    result = bleDevice.setAuthTime(mac, start, end);
                }
                if( wiredDevice.isSpecialKey() ) {
                    if(result==0 && force) {
                        wiredDevice.readKeyInfo();
                    }
                }
                postResult(0x9000000A, result, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * With clearAll, setSerial with all bits set runs first, and a failure there is posted as
     * 0x9000001F and skips the list. Each MAC then goes to setOwner, and the first result that
     * stops the loop is posted as 0x9000001E. For example, results 0, -5 with subErrorCode 1, then
     * -3 post -3 and leave later MACs untouched. An empty list posts 0.
     */
    public int removeKeys(final List<String> remove, final boolean clearAll){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = 0;
                if( clearAll) {
                    result = wiredDevice.setSerial(0xFFFFFFFFFFFFFFFFL);
                    if(result!=0){
                        postResult(0x9000001F, result, 0, wiredDevice);
                        setBusy(false);
                        return;
                    }
                }
                for(String mac : remove){
                    result = wiredDevice.setOwner(mac);
                    // -5 with subErrorCode 1 is let through as a success. Any other nonzero result
                    // ends the loop.
                    if(result!= -5 || wiredDevice.subErrorCode != 1){
                        if(result!=0){
                            break;
                        }
                    }
                    // Only reached on success or in the -5/1 case, so that case is never posted as
                    // an error.
                    result = 0;
                }
                postResult(0x9000001E, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Runs wiredDevice.clearAll and posts its result as 0x9000000F.
     */
    public int queryStatus(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.clearAll();
                postResult(0x9000000F, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Runs wiredDevice.readAuthList and posts its result as 0x90000010.
     */
    public int readStatus() {
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.readAuthList();
                postResult(0x90000010, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;

    }

    /**
     * Runs wiredDevice.resetPassword and posts its result as 0x9000001D.
     */
    public int queryCount() {
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.resetPassword();
                postResult(0x9000001D, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;

    }


    /**
     * Runs wiredDevice.configure(id) and posts 0x90000020, which updateState ignores.
     */
    public int queryItem(int id){
        if(busy){return 0;}
        setBusy(true);
        final int _id = id ;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.configure(_id);
                postResult(0x90000020, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Reads every lock log and posts 0x90000013.
     */
    public int getBleInfo(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(2, 0, 0, null);
                int result = bleDevice.readAllLogs();
                postResult(0x90000013, result, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Reads lock logs up to id and posts the same 0x90000013 as getBleInfo.
     */
    public int queryBleItem(int id){
        if(busy){return 0;}
        setBusy(true);
        final int _id = id ;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(2, 0, 0, null);
                int result = bleDevice.readLogsUpTo(_id);
                postResult(0x90000013, result, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Runs bleDevice.clearLogs with start marker 1, not 2, and posts 0x90000015, which leaves
     * state unchanged.
     */
    public int readBleStatus(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = bleDevice.clearLogs();
                postResult(0x90000015, result, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Runs wiredDevice.addAuthInterval and posts its result as 0x9000000D.
     */
    public int syncKeyAuth(final KeyAuthInterval keyauth){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = wiredDevice.addAuthInterval(keyauth);
                postResult(0x9000000D, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Neither checks nor sets busy, so it can run alongside another task. It only posts op 8 with
     * result 0, which sets commResult to 4.
     */
    public int sendFinish() {
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(8, 0, 0, bleDevice);
            }
        });
        return 0;
    }

    /**
     * Sends data.data in 128-byte blocks starting at data.index, and each block gets up to three
     * tries. Each block posts 0x40000000 with its progress. Once every block is accepted,
     * sendStringCommand sends the length and checksum and posts Integer.MIN_VALUE. On success
     * data.index is reset to 0.
     */
    public int uploadFile(final DownloadResult data){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                byte[] buf = data.data;
                // The block count plus one keeps progress below 100. For 300 bytes, total is 3.34,
                // and blocks 0 to 2 report 29, 59 and 89 percent.
                float total = buf.length / 128.0F + 1;
                int result = 0;
                // For 300 bytes, this runs blocks 0, 1 and 2, copying 128, 128 and 44 bytes.
                for(int index = data.index; index*128<= buf.length ; index++) {
                    int length  = Math.min(buf.length - index*128, 128);
                    // Every block sent is 128 bytes, so a short final block is padded with zeros.
                    byte[] block = new byte[128];
                    System.arraycopy(buf, index*128, block, 0, length);
                    result = wiredDevice.sendAddressedData(index, block);
                    if(result!=0) {
                        //try again 2 times
                        result = wiredDevice.sendAddressedData(index, block);
                    }
                    if(result!=0) {
                        result = wiredDevice.sendAddressedData(index, block);
                    }
                    // Updated only on success, so after a failure data.index still names the last
                    // accepted block, and a later call starts by resending it.
                    if(result==0) {
                        data.index = index;
                    }
                    int percent = Math.min(100, (int)((index+1)*100.0/total));
                    postResult(0x40000000, result, percent, null);
                    if(result!=0) {
                        break;
                    }
                }
                if(result==0){
                    result = wiredDevice.sendStringCommand(buf.length, data.checkSum);
                    postResult(Integer.MIN_VALUE, result, 0, null);
                    if(result==0){
                        data.index = 0;
                    }
                }
                setBusy(false);
            }
        });
        return 0;
    }

    /**
     * Both devices share the CommUtils singleton. This must run before any operation or
     * addListener.
     */
    public void init(){
        wiredDevice = new KeyDevice(CommUtils.getInstance());
        bleDevice = new LockDevice(CommUtils.getInstance());
    }

    /**
     * The same listener is set on both devices.
     */
    public void addListener(DeviceConnection listener){
        wiredDevice .setConnection(listener);
        bleDevice.setConnection(listener);
    }

    /**
     * Every task clears busy through this method when it finishes.
     */
    public synchronized void setBusy(boolean value){
        busy = value;
    }

    /**
     * Reads key info. If the key is not valid, it reads once more and then authenticates, ignoring
     * that result. If the key's clock differs from the phone's by 5 minutes or more, ahead or
     * behind, the phone's time is written. On success syncTime keeps the old key time, 0x90000012
     * is posted, and the reread key info becomes the final result. It always ends by posting op 4.
     */
    public int syncTime(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(1, 0, 0, null);
                int result = 0;
                try {
                    result = wiredDevice.readKeyInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -1;
                }
                if( result==0 && !wiredDevice.keyValid){
                    result = wiredDevice.readKeyInfo();
                    if( result==0 &&!wiredDevice.keyValid){
                        wiredDevice.authenticate();
                    }
                }
                Timestamp keytime = wiredDevice.keyTime;
                if(keytime!=null && result==0) {
                    Timestamp curr = new Timestamp(System.currentTimeMillis());
                    long diff = Math.abs(curr.getTime() - keytime.getTime());
                    // A key 6 minutes off gives 360000 ms and triggers the sync. A key 4 minutes
                    // off gives 240000 ms and leaves the clock alone.
                    if (diff >= 5 * 60 * 1000) {
                        if( wiredDevice.syncTime(new Timestamp(System.currentTimeMillis()))==0){
                            wiredDevice.syncTime = keytime;
                            postResult(0x90000012, result, 0, wiredDevice);
                            result = wiredDevice.readKeyInfo();
                        }
                    }
                }
                ZL.logMessage("DeviceManager",result + "+++++++");
                postResult(4, result, 0, wiredDevice);
                setBusy(false);
            }
        });
        return 0;
    }


    /**
     * Reads lock info and posts op 8, which updateState maps onto commResult.
     */
    public int getBleState(){
        if(busy){return 0;}
        setBusy(true);
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                postResult(2, 0, 0, null);
                int ret = bleDevice.readLockInfo();
                postResult(8, ret, 0, bleDevice);
                setBusy(false);
            }
        });
        return 0;
    }

}
