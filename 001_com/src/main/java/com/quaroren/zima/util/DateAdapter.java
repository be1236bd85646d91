/*
 * A Gson adapter that writes Dates in one of four forms chosen by UpdateChecker.dateMode and reads
 * any of them back by the length of the string. The lengths never overlap: second counts have
 * fewer than 12 characters, millisecond counts 12 to 14, the local pattern 19 and the UTC pattern
 * 24, so each written form lands in its matching reading branch.
 */
package com.quaroren.zima.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * utcFormat is pinned to UTC; localFormat uses the device's default time zone.
     */
    private final DateFormat utcFormat, localFormat;
    /**
     * The field is static, so all instances share it; it is copied at class load and again by each
     * constructor, so a later change to dateMode takes effect when the next adapter is built.
     */
    private static int mode = UpdateChecker.dateMode;

    public DateAdapter() {
        mode = UpdateChecker.dateMode;
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Synchronized because SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    @Override
    public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            String date = jsonElement.getAsString();
            if (date == null || date.length() == 0) {
                return null;
            }
            // e.g. "1234567890" (10 characters) is read as seconds and becomes 1234567890000 ms;
            // non-numeric text shorter than 15 characters throws NumberFormatException, which is
            // not wrapped.
            if (date.length() < 12) {
                return new Date(Long.parseLong(date) * 1000);
            } else if (date.length() < 15) {
                return new Date(Long.parseLong(date));
            } else if (date.length() > 19) {
                return utcFormat.parse(date);
            } else {
                return localFormat.parse(date);
            }
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        switch (mode) {
            case 0:
                return new JsonPrimitive(localFormat.format(date));
            case 1:
                // Integer division drops the milliseconds, e.g. 1234567890999 gives "1234567890".
                return new JsonPrimitive("" + date.getTime() / 1000);
            case 2:
                return new JsonPrimitive("" + date.getTime());
            case 3:
                return new JsonPrimitive(utcFormat.format(date));
            // Unknown modes fall back to the local format, as in mode 0.
            default:
                return new JsonPrimitive(localFormat.format(date));
        }
    }
}
