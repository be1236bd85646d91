/*
 * Splits a byte buffer of length-type-data records into a SparseArray keyed by type, and turns a
 * record's bytes into text.
 */
package com.quaroren.zima.tools.adrecord;

import android.util.SparseArray;

import java.util.Arrays;

public class AdRecordParser {
    public static String toText(AdRecord ad) {
        // A null record gives an empty string; otherwise the bytes are decoded with the platform
        // default charset.
        return ad == null ? "" : new String(ad.getData());
    }

    public static SparseArray<AdRecord> parseRecords(byte[] adData) {
        SparseArray<AdRecord> records = new SparseArray<>();
        int currentIndex = 0;
        // The loop ends at the end of the buffer, at a zero length byte or at a zero type byte;
        // e.g. bytes 02 01 06 give type 1 with data {06}, and the next index is 3.
        while (currentIndex < adData.length) {
            byte fieldLen = adData[currentIndex++];
            if (fieldLen == 0) break;

            int fieldType = ByteUtils.toUnsigned(adData[currentIndex++]);
            if (fieldType == 0) break;
            // the length byte counts the type byte as well
            byte[] fieldData = Arrays.copyOfRange(adData, currentIndex, currentIndex + ByteUtils.toUnsigned(fieldLen) - 1);
            currentIndex += ByteUtils.toUnsigned(fieldLen) - 1;
            AdRecord record = new AdRecord(fieldLen, fieldType, fieldData);
            // A repeated type replaces the earlier record.
            records.put(fieldType, record);
        }
        return records;
    }
}
