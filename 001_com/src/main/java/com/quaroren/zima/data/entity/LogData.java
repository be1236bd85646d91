/*
 * Holds one captured byte frame with its send or receive direction and its time, and formats it as
 * a single hex log line.
 */
package com.quaroren.zima.data.entity;

import com.quaroren.zima.util.StringUtils2;

import java.sql.Timestamp;

public class LogData {
    public byte[] data;
    public int type;    //0 send   1 receive
    public Timestamp time;

    public String getStr(){
        if(data==null)  return "";

        // Type 0 gets '>>' and every other value gets '<<', and time must be set whenever data is
        // non-null.
        if(type==0)
            return StringUtils2.formatTime(time.getTime())+">>"+StringUtils2.toHexString(data,data.length);
        else
            return StringUtils2.formatTime(time.getTime())+"<<"+StringUtils2.toHexString(data,data.length);
    }
}
