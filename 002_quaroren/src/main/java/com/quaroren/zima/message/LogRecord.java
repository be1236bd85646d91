package com.quaroren.zima.message;

import java.util.Date;

/**
 * One log line kept by StatusManager.records and shown by LogItemView.
 */
public class LogRecord {
    public int sequence;
    public int deviceType;
    public int level;
    public int action;
    public int commResult;
    public int category;
    public String message;
    public Date time;
}
