/*
 * Shows a combined date and time picker dialog and writes the chosen moment, formatted with
 * AppUtils' date-time pattern, into an EditText. showDialog loads the starting value through
 * initPickers, attaches this object to both pickers, shows the dialog, and calls onDateChanged
 * once so selecteddatetime and the title are filled. Every later picker change recomputes them
 * from the pickers. With autoReset on, a choice earlier than now is pulled back to the current
 * time. Static helpers format the adjusted current time, or a timestamp, shifted by whole minutes
 * or by one day.
 */
package com.quaroren.zima.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogHelper implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AlertDialog dialog;
    private Activity activity;
    private String initialDateTime;
    /**
     * Current choice formatted with the date-time pattern; the positive button writes it into the
     * EditText.
     */
    private String selecteddatetime;
    /**
     * Set only through the three-argument constructor; off by default.
     */
    private boolean autoReset = false;

    public DateTimePickerDialogHelper(Activity activity, String initialDate) {
        super();
        this.activity = activity;
        this.initialDateTime = initialDate;
    }

    public DateTimePickerDialogHelper(Activity activity, String initialDate, boolean autoReset) {
        super();
        this.activity = activity;
        this.initialDateTime = initialDate;
        this.autoReset = autoReset;
    }

    /**
     * Splits the date part as in the month helper, plus a time part after the first space, split
     * as "h:m:s" on the first colon. After AppUtils.normalizeDateTime the text needs all six
     * fields. Without seconds, "m" has no colon, minute and second come back empty, and
     * Integer.valueOf throws NumberFormatException.
     */
    private Calendar parseCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        String d = AppUtils.normalizeDateTime(date);
        String d1 = splitPart(d, " ", "index", "front");
        String t1 = splitPart(d, " ", "index", "back");

        String year = splitPart(d1, "-", "index", "front");

        String monthAndDay = splitPart(d1, "-", "index", "back");

        String month = splitPart(monthAndDay, "-", "index", "front");
        String day = splitPart(monthAndDay, "-", "index", "back");

        String hour = splitPart(t1, ":", "index", "front");
        String minuteAndSecond = splitPart(t1, ":", "index", "back");
        String minute = splitPart(minuteAndSecond, ":", "index", "front");
        String second = splitPart(minuteAndSecond, ":", "index", "back");

        calendar.set(Integer.valueOf(year.trim()),
                Integer.valueOf(month.trim()) - 1,
                Integer.valueOf(day.trim()),
                Integer.valueOf(hour.trim()),
                Integer.valueOf(minute.trim()),
                Integer.valueOf(second.trim()));

        return calendar;
    }

    public static String formatMinutesBefore(int min) {//给当前时间进行减法运算

        // The L suffix makes the multiplication long, so large minute counts do not overflow int;
        // 90 minutes subtracts 5,400,000 ms.
        long milllis = StringUtils2.getAdjustedTimeMillis() - min * 60000L;//如果需求是减一个小时：-1*60*60*1000
        SimpleDateFormat formater = new SimpleDateFormat(AppUtils.getDateTimePattern());
        Date date = new Date(milllis);
        System.out.println(formater.format(date));
        return formater.format(date);
    }

    /**
     * Shifts the timestamp by min minutes, backwards when min is negative, and formats it; min 0
     * just formats the timestamp.
     */
    public static String formatTimestampOffset(Timestamp timestamp, int min) {
        long milliseconds = timestamp.getTime();
        long milliseconds1 = milliseconds + min * 60000L;
        SimpleDateFormat formater = new SimpleDateFormat(AppUtils.getDateTimePattern());
        Date date = new Date(milliseconds1);
        System.out.println(formater.format(date));
        return formater.format(date);
    }

    public static String formatTomorrow() {//给当前时间加一天

        // 60*24*60*1000 is 86,400,000 ms, one day; it is computed in int and still fits below
        // Integer.MAX_VALUE.
        long milllis = StringUtils2.getAdjustedTimeMillis() + 60*24*60*1000;
        SimpleDateFormat formater = new SimpleDateFormat(AppUtils.getDateTimePattern());
        Date date = new Date(milllis);
        System.out.println(formater.format(date));
        return formater.format(date);
    }

    public static String formatMinutesAfter(int min) {//给当前时间进行加法运算

        long milllis = StringUtils2.getAdjustedTimeMillis() + min * 60000L;//如果需求是加一个小时：1*60*60*1000
        SimpleDateFormat formater = new SimpleDateFormat(AppUtils.getDateTimePattern());
        Date date = new Date(milllis);
        System.out.println(formater.format(date));
        return formater.format(date);
    }

    /**
     * Same contract as DatePickerDialogHelper.splitPart: first or last separator, text before or
     * after it, and an empty string when it is absent.
     */
    public static String splitPart(String str, String partition,
                                   String direction, String part) {
        int i = 0;

        String sPart = "";
        boolean f = direction.equalsIgnoreCase("index");
        if (f) {
            i = str.indexOf(partition);
        } else {
            i = str.lastIndexOf(partition);
        }
        boolean b = part.equalsIgnoreCase("front");
        if (b) {
            if (i != -1) {
                sPart = str.substring(0, i);
                return sPart;
            }
        } else if (i != -1) {
            sPart = str.substring(i + 1, str.length());
            return sPart;
        }
        return sPart;

    }

    public AlertDialog showDialog(final EditText editText) {

        View dateTimeLayout = activity.getLayoutInflater().inflate(
                R.layout.date_and_timepicter, null);
        datePicker = dateTimeLayout.findViewById(R.id.datepicker);
        timePicker = dateTimeLayout.findViewById(R.id.timepicker);

        // initPickers runs before the time listener is attached, so setting hour and minute there
        // does not reach onDateChanged before dialog exists.
        initPickers(datePicker, timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        AlertDialog.Builder ad = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        ad.setTitle(initialDateTime);
        ad.setView(dateTimeLayout);
        ad.setPositiveButton(R.string.settting,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        editText.setText(selecteddatetime);
                    }
                });
        ad.setNegativeButton(R.string.cancel,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Cancel writes back initialDateTime, which may by now be the current time
                        // filled in by initPickers or by an autoReset.
                        editText.setText(initialDateTime);
                    }
                });
        dialog = ad.show();

        // Called after dialog is assigned, since onDateChanged sets its title; this also fills
        // selecteddatetime before any user change.
        onDateChanged(null, 0, 0, 0);

        return dialog;
    }

    /**
     * Loads the pickers from initialDateTime, or from now when it is null or empty, storing that
     * formatted value back. Seconds are not carried into the pickers.
     */
    public void initPickers(DatePicker datePicker, TimePicker timePicker) {

        Calendar cal = Calendar.getInstance();

        if (initialDateTime != null && !"".equals(initialDateTime)) {

            cal = parseCalendar(initialDateTime);

        } else {
            initialDateTime = new SimpleDateFormat(AppUtils.getDateTimePattern()).format(cal.getTime());

        }

        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

    }


    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The arguments are ignored and the value is rebuilt from both pickers. Seconds are not
        // set here, so they keep the current clock's seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker
                .getMonth(), datePicker.getDayOfMonth(), timePicker
                .getCurrentHour(), timePicker.getCurrentMinute());

        SimpleDateFormat fmt = new SimpleDateFormat(AppUtils.getDateTimePattern());
        // when autoReset is on, a time in the past snaps back to now
        if (autoReset == true) {
            if (calendar.getTime().getTime() < System.currentTimeMillis()) {
                calendar.setTime(new Date());
                // Also moves initialDateTime to now, so a later Cancel writes the current time
                // rather than the original value.
                initialDateTime = formatTimestampOffset(new Timestamp(System.currentTimeMillis()), 0);
                initPickers(datePicker, timePicker);
            }
        }

        selecteddatetime = fmt.format(calendar.getTime());
        dialog.setTitle(selecteddatetime);
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // Time changes go through the same path as date changes.
        onDateChanged(null, 0, 0, 0);
    }

}
