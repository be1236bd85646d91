/*
 * Shows a month picker dialog, a DatePicker with its day column hidden and limited to dates up to
 * now, and writes the choice back as a yyyy-MM string. showDialog takes the starting month from
 * the target TextView or the constructor value, positions the picker through initPicker, shows the
 * dialog, then calls onDateChanged once so the title and selectedMonth are filled before any user
 * input. Each later picker change rewrites selectedMonth, and the positive button copies it to the
 * TextView and passes it to the listener.
 */
package com.quaroren.zima.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogHelper implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {
    private DatePicker datePicker;
    /**
     * Assigned by showDialog before its first onDateChanged call, which sets this dialog's title.
     */
    private AlertDialog dialog;
    private Activity activity;
    private String initialDate;
    /**
     * Last month shown in the title, as yyyy-MM; this is what the positive button delivers.
     */
    private String selectedMonth;

    public DatePickerDialogHelper(Activity activity, String initialDate) {
        super();
        this.activity = activity;
        this.initialDate = initialDate;
    }


    public interface DateSelectListener {
        void onDateSelected(String dateString);
    }

    /**
     * Reads text shaped "Y-M-D rest": the first space ends the date part, the first "-" splits off
     * the year, and the remaining "M-D" splits into month and day. With no space, d1 is empty and
     * Integer.valueOf throws NumberFormatException. The month is one-based in the text, hence the
     * minus one for Calendar, and the time of day stays the current one.
     */
    private Calendar parseCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        String d1 = splitPart(date, " ", "index", "front");

        String year = splitPart(d1, "-", "index", "front");

        String monthAndDay = splitPart(d1, "-", "index", "back");

        String month = splitPart(monthAndDay, "-", "index", "front");
        String day = splitPart(monthAndDay, "-", "index", "back");


        calendar.set(Integer.valueOf(year.trim()),
                Integer.valueOf(month.trim()) - 1,
                Integer.valueOf(day.trim()));

        return calendar;
    }


    /**
     * Returns the text before (part "front") or after (any other part) the first (direction
     * "index") or last (any other direction) occurrence of partition, or an empty string when it
     * is absent. For "a-b-c" and "-", index/front gives "a" and index/back gives "b-c". The
     * after-part skips one character, so partition is expected to be a single character.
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

    public AlertDialog showDialog(final TextView textView, final DateSelectListener listener) {

        //获取textview的时间值
        String tvDate = textView.getText().toString().trim();
        if (!StringUtils2.isEmpty(tvDate)) {
            // The TextView holds yyyy-MM, so a day and a time are appended to make it parseable: a
            // month text becomes yyyy-MM-01 00:00:00.
            initialDate = tvDate + "-01 00:00:00";
        }


        View datetimeLayout = activity.getLayoutInflater().inflate(
                R.layout.date_picter, null);

        datePicker = datetimeLayout.findViewById(R.id.datepicker);
        //只能选到当天，之前的日期
        datePicker.setMaxDate(new Date().getTime());
        //隐藏日期
        hideDayField(datePicker);

        initPicker(datePicker);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        mDialogBuilder.setTitle(initialDate);
        mDialogBuilder.setView(datetimeLayout);
        mDialogBuilder.setPositiveButton(R.string.settting,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        textView.setText(selectedMonth);
                        // listener is called without a null check, so showDialog needs a non-null
                        // one.
                        listener.onDateSelected(selectedMonth);

                    }
                });
        mDialogBuilder.setNegativeButton(R.string.cancel,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        dialog = mDialogBuilder.show();

        // Runs after dialog is assigned, because onDateChanged sets the dialog title; it also
        // gives selectedMonth a value if the positive button is pressed without touching the
        // picker.
        onDateChanged(null, 0, 0, 0);

        return dialog;
    }

    /**
     * Hides the day column through the framework id "day" on Lollipop and later, or through
     * reflection over fields named mDaySpinner or mDayPicker before that. Any exception is printed
     * and ignored, leaving the day column visible.
     */
    private void hideDayField(DatePicker datePicker) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                if (daySpinnerId != 0)
                {
                    View daySpinner = datePicker.findViewById(daySpinnerId);
                    if (daySpinner != null)
                    {
                        daySpinner.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                Field[] datePickerFields = datePicker.getClass().getDeclaredFields();

                for (Field datePickerField : datePickerFields)
                {
                    if ("mDaySpinner".equals(datePickerField.getName()) || ("mDayPicker").equals(datePickerField.getName()))
                    {

                        datePickerField.setAccessible(true);

                        Object dayPicker = new Object();
                        try {
                            dayPicker = datePickerField.get(datePicker);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        ((View) dayPicker).setVisibility(View.GONE);

                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Positions the picker at initialDate, or at today when it is null or empty, and registers
     * this object as the date-change listener.
     */
    public void initPicker(DatePicker datePicker) {

        Calendar cal = Calendar.getInstance();

        if (initialDate != null && !"".equals(initialDate)) {

            cal = parseCalendar(initialDate);

        } else {
            initialDate = new SimpleDateFormat("yyyy-MM").format(cal.getTime());

        }

        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
    }


    /**
     * Ignores its arguments and reads the picker directly, so the manual calls with null and zeros
     * work; the day is dropped by the yyyy-MM format.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker
                .getMonth(), datePicker.getDayOfMonth());

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM");
        selectedMonth = fmt.format(calendar.getTime());
        dialog.setTitle(selectedMonth);
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        onDateChanged(null, 0, 0, 0);
    }

}
