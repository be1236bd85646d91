/*
 * Keeps an in-memory log of status records, newest first, in one eagerly created shared instance.
 * addRecord builds each record's display text from three number-to-name maps that loadNames fills
 * from string array resources, so labels carry names only after loadNames has run. Every add also
 * raises maxSequence when needed and sets dirty, which this class never clears.
 */
package com.quaroren.zima.message;

import android.content.Context;

import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StatusManager {
    private static StatusManager instance = new StatusManager();

    public ArrayList records = new ArrayList();

    Map codeNames = new HashMap();
    Map commNames = new HashMap();
    Map retNames = new HashMap();

    public boolean dirty = false;

    public int maxSequence = 0;

    private StatusManager() {
    }

    public static StatusManager getInstance() {
        return instance;
    }

    private String buildLabel(LogRecord record) {
        String ret;

        // Only level 1 records get a built label: the comm name, then either the category name
        // (when commResult is 0x321) or the result name. Before loadNames runs, both lookups give
        // "" and the label is just "-".
        if (record.level == 0x01) {
            String prefix = commName(record);
            String cmsg = record.commResult == 0x321 ? codeName(record) : retName(record);

            ret = (prefix + "-" + cmsg);
        } else {
            ret = record.message;
        }

        return ret;
    }

    private String retName(LogRecord record) {
        String data = (String) retNames.get(record.commResult);
        return StringUtils.isEmpty(data) ? "" : data;
    }

    private String commName(LogRecord record) {
        String data = (String) commNames.get(record.action);
        return StringUtils.isEmpty(data) ? "" : data;
    }

    private String codeName(LogRecord record) {
        String data = (String) codeNames.get(record.category);
        return StringUtils.isEmpty(data) ? "" : data;
    }

    public String addRecord(int sequence, int direction, int level, int action, int commResult, int category,
            String message) {
        LogRecord record = new LogRecord();

        record.sequence = sequence;
        record.deviceType = direction;
        record.level = level;
        record.action = action;
        record.commResult = commResult;
        record.category = category;
        record.message = message;
        record.time = new Date();

        // Overwrites the message argument, so for level 1 the passed message is dropped.
        record.message = buildLabel(record);

        records.add(0, record);
        if (sequence > maxSequence) {
            maxSequence = sequence;
        }

        dirty = true;

        return record.message;
    }

    public void loadNames(Context context) {
        String[] arr = context.getResources().getStringArray(R.array.list_device_state);
        // Code and comm names are loaded with radix 16, result names with radix 10.
        StringUtils.fillMapWithRadix(codeNames, arr, 16);

        arr = context.getResources().getStringArray(R.array.list_device_comm);
        StringUtils.fillMapWithRadix(commNames, arr, 16);

        arr = context.getResources().getStringArray(R.array.list_device_comm_ret);
        StringUtils.fillMapWithRadix(retNames, arr, 10);
    }
}
