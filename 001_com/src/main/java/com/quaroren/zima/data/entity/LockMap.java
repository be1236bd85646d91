/*
 * Groups one LockData with its LockKey list and summarises that list as a count and a combined
 * state.
 */
package com.quaroren.zima.data.entity;

import java.util.ArrayList;

/**
 *     KeyMap 与 LockMap 是相互关联的
 *     用于封装锁和与之关联的钥匙设备数据
 *
 */
public class LockMap {
    public LockData lockData;
    public ArrayList<LockKey> keyList;

    public LockMap(LockData lockData, ArrayList<LockKey> keyList) {
        this.lockData = lockData;
        this.keyList = keyList;
    }

    public int getSubDeviceCount(){
        if(keyList==null){
            return 0;
        }else{
            return keyList.size();
        }
    }

    /**
     * A null list gives 1, and states [1, 0] give 0; getState()==0 unboxes, so a link with a null
     * state throws NullPointerException here.
     */
    public int getSubState(){
        if(keyList==null){
            return 1;
        }
        for(LockKey keyLock: keyList){
            if(keyLock.getState()==0){
                return 0; // 只要有一个子设备状态为 0，就返回 0
            }
        }

        return 1;
    }
}
