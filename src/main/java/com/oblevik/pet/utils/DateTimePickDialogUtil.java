package com.oblevik.pet.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 生日选择: a date picker that writes the birthday (TimeUtil.YMD_CN) into one TextView and the age
 * into another.
 */
public class DateTimePickDialogUtil {

    private Activity activity;

    public DateTimePickDialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the picker at the birthday already written in birthdayTxt, else at today; no date
     * after today can be picked.
     */
    public void showDatePicker(final TextView birthdayTxt, final TextView ageTxt) {
        Calendar calendar = Calendar.getInstance();
        String text = birthdayTxt.getText().toString();
        if (text.length() > 0) {
            try {
                calendar.setTime(new SimpleDateFormat(TimeUtil.YMD_CN).parse(text));
            } catch (ParseException e) {
                calendar = Calendar.getInstance();
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, dayOfMonth);
                birthdayTxt.setText(TimeUtil.convertTimeToCnTime(picked.getTime()));
                ageTxt.setText(getAge(picked.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Writes the age of a stored birthday into ageTxt.
     */
    public static void showAge(Date birthday, TextView ageTxt, Context context) {
        ageTxt.setText(getAge(birthday));
    }

    /**
     * The age on today's date: N岁M个月, M个月 under a year, N天 under a month.
     */
    private static String getAge(Date birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar today = Calendar.getInstance();
        if (birth.after(today)) {
            return "未出生";
        }
        int months = (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months <= 0) {
            long days = (today.getTimeInMillis() - birth.getTimeInMillis()) / (24 * 60 * 60 * 1000L);
            return days + "天";
        }
        int years = months / 12;
        months = months % 12;
        if (years == 0) {
            return months + "个月";
        }
        if (months == 0) {
            return years + "岁";
        }
        return years + "岁" + months + "个月";
    }
}
