package com.quaroren.zima.tools.adrecord;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The advertising records of one scan response, keyed by record type (AdRecordParser.parseRecords).
 */
public class AdRecordStore {
    private final SparseArray<AdRecord> records;

    public AdRecordStore(SparseArray<AdRecord> records) {
        this.records = records;
    }

    public Collection<AdRecord> getRecordsAsCollection() {
        List<AdRecord> list = new ArrayList<>(records.size());
        for (int i = 0; i < records.size(); i++) {
            list.add(records.valueAt(i));
        }
        return list;
    }
}
