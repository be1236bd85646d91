/*
 * A Gson adapter for java.sql.Timestamp with the same four-form scheme: the mode comes from
 * UpdateChecker.dateMode and the reading branch is chosen by the length of the string. Text forms
 * are parsed into a Date first and then wrapped through its millisecond value, while numeric forms
 * build the Timestamp directly.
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
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampAdapter implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {

    private final DateFormat utcFormat, localFormat;
    /**
     * Every instance shares this field, and each constructor refreshes it from
     * UpdateChecker.dateMode, so a later change applies only after a new adapter is built.
     */
    private static int mode = UpdateChecker.dateMode;

    public TimestampAdapter() {
        mode = UpdateChecker.dateMode;
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the UTC format is pinned; localFormat follows the device's default time zone.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Synchronized because the shared SimpleDateFormat objects keep mutable state and are not
     * thread-safe.
     */
    @Override
    public synchronized Timestamp deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        try {
            String date = jsonElement.getAsString();
            if (date == null || date.length() == 0) {
                return null;
            }
            Date d;
            // Fewer than 12 characters means seconds and 12 to 14 means milliseconds; e.g.
            // "1234567890123" (13 characters) is used as is.
            if (date.length() < 12) {
                return new Timestamp(Long.parseLong(date) * 1000);
            } else if (date.length() < 15) {
                return new Timestamp(Long.parseLong(date));
            } else if (date.length() > 19) {
                d = utcFormat.parse(date);
            } else {
                d = localFormat.parse(date);
            }
            return new Timestamp(d.getTime());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public synchronized JsonElement serialize(Timestamp date, Type type, JsonSerializationContext jsonSerializationContext) {
        // SimpleDateFormat treats a Timestamp as a Date, so any nanoseconds beyond the millisecond
        // are never written; the local form and the seconds form also drop the milliseconds.
        switch (mode) {
            case 0:
                return new JsonPrimitive(localFormat.format(date));
            case 1:
                // e.g. a getTime value of 1234567890999 gives "1234567890".
                return new JsonPrimitive("" + date.getTime() / 1000);
            case 2:
                return new JsonPrimitive("" + date.getTime());
            case 3:
                return new JsonPrimitive(utcFormat.format(date));
            default:
                return new JsonPrimitive(localFormat.format(date));
        }
    }
}
