/*
 * Groups one KeyData with its KeyLock list and summarises that list as a count and a combined
 * state.
 */
package com.quaroren.zima.data.entity;

import java.util.ArrayList;

/**
 *     KeyMap 与 LockMap 是相互关联的
 *     用于封装钥匙和与之关联的锁设备数据
 *
 */
public class KeyMap {
    public KeyData keyData;
    public ArrayList<KeyLock> lockList;

    public KeyMap(KeyData keyData, ArrayList<KeyLock> lockList) {
        this.keyData = keyData;
        this.lockList = lockList;
    }

    public int getSubDeviceCount(){
        if(lockList==null){
            return 0;
        }else{
            return lockList.size();
        }
    }

    /**
     * Returns 0 if any link has state 0, otherwise 1. A null or empty list gives 1, and null
     * states are skipped: states [1, null, 0] give 0, while [1, null] give 1.
     */
    public int getSubState(){
        if(lockList==null){
            return 1;
        }
        for(KeyLock keyLock:lockList){
            if(keyLock.getState()!=null && keyLock.getState()==0){
                return 0; // 只要有一个子设备状态为 0，就返回 0
            }
        }

        return 1;
    }
}
