package com.zentarix.apps.chugunka;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import com.zentarix.apps.chugunka.data.NStop;
import com.zentarix.apps.chugunka.data.NTrain;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NHelpers {
    /**
     * Returns hex of the MD5 of s, using the platform default charset. Returns "" when MD5 is
     * unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String (bytes below 0x10 give a single digit)
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Truncated to whole seconds.
     */
    public static int unixTime(){
        return (int) (System.currentTimeMillis()/1000);
    }

    public static String unixTimeToTime(int unixSeconds)
    {
        return unixTimeToTime(unixSeconds,"dd.MM.yy HH:mm");
    }

    public static String unixTimeToTime(int unixSeconds, String format)
    {
        // Widened to long before multiplying so the milliseconds cannot overflow int; for example,
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        Date date = new java.util.Date(unixSeconds*1000L);

        // Formats in the device's default time zone and locale.
        SimpleDateFormat sdf = new java.text.SimpleDateFormat(format);
        return sdf.format(date);
    }
    public static String getTodayDate()
    {
        Format formatter = new SimpleDateFormat("dd.MM.yyyy");
        return formatter.format(System.currentTimeMillis());
    }

    public static void addStopReminderToAlarms(Context context, NStop stop, Integer minBefore){
        // Uses the stop's arrival time, or its departure time when the arrival time is empty.
        String trainTime=stop.timeStop.equals("")?stop.timeGo:stop.timeStop;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

            Calendar calNow = GregorianCalendar.getInstance();
            // Only HH:mm is parsed, and only hour and minute are read back. For example, 08:10
            // with minBefore 15 gives 07:55, and 00:05 minus 15 wraps to 23:50.
            calNow.setTime(formatter.parse(trainTime));
            calNow.add(Calendar.MINUTE,-minBefore);

                Intent alarm = new Intent(AlarmClock.ACTION_SET_ALARM);
                alarm.putExtra(AlarmClock.EXTRA_MESSAGE, stop.station);
                alarm.putExtra(AlarmClock.EXTRA_HOUR, calNow.get(Calendar.HOUR_OF_DAY));
                alarm.putExtra(AlarmClock.EXTRA_MINUTES, calNow.get(Calendar.MINUTE));
                context.startActivity(alarm);
        } catch (Exception e) {
            // A parse error or a missing alarm app is only logged, and no alarm is set.
            Log.e("Exception is ", e.toString());
        }
    }

    public static void addTrainReminderToCalendar(Context context, NTrain thisTrain)
    {
        Date dateTrain = getTrainDate(thisTrain);
        String title = "["+thisTrain.timeFrom+"]"+context.getString(R.string.train)+" (" + thisTrain.train_id + ") " + thisTrain.name;
        String text = context.getString(R.string.on_road)+" "+thisTrain.timeTotal+" c "+thisTrain.timeFrom+" до "+thisTrain.timeTo;

        // One-hour default, kept when timeTotal does not match.
        Integer seconds = 3600;
        // Duration text of the form "N ч M мин" with optional hours. "2 ч 15 мин" gives 8100 s;
        // "40 мин" gives 2400 s.
        Pattern p = Pattern.compile("((\\d+)\\s+ч\\s+)?(\\d+)\\s+мин");
        Matcher m = p.matcher(thisTrain.timeTotal);
        try {
            // With no match, group(3) throws and the default stays.
            m.find();
            seconds = Integer.valueOf(m.group(3)) * 60;//minutes
            if (m.group(2) != null)
                seconds += Integer.valueOf(m.group(2)) * 60 * 60;//hours
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent;
        // CalendarContract exists from API 14; older devices get the legacy event extras. A train
        // whose date or time does not parse gets no times, and the calendar app asks for them.
        if (Build.VERSION.SDK_INT >= 14){
            intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION,text);
            if (dateTrain != null)
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateTrain.getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateTrain.getTime()+seconds*1000);

        }else{
            intent  = new Intent(Intent.ACTION_EDIT);

            intent.setType("vnd.android.cursor.item/event");
            if (dateTrain != null) {
                intent.putExtra("beginTime", dateTrain.getTime());
                intent.putExtra("endTime", dateTrain.getTime()+seconds*1000);
            }
            intent.putExtra("title", title);
            intent.putExtra("description",text);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Any launch failure, such as no calendar app, shows a toast.
            Toast.makeText(context, R.string.no_calendar_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the start from tripDate plus timeFrom, or timeTo when timeFrom is empty. "everyday"
     * and "today" mean the current date. Returns null if parsing fails.
     */
    public static Date getTrainDate(NTrain thisTrain)
    {
        Date trainDate = null;
        String dateString=thisTrain.tripDate;
        if (thisTrain.tripDate.equals("everyday") || thisTrain.tripDate.equals("today"))
        {
            Format formatter = new SimpleDateFormat("dd.MM.yyyy");
            dateString = formatter.format(System.currentTimeMillis());
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            if (thisTrain.timeFrom.isEmpty()) {
                trainDate = formatter.parse(dateString + " " + thisTrain.timeTo);
            }
            else {
                trainDate = formatter.parse(dateString + " " + thisTrain.timeFrom);
            }

        } catch (Exception e) {
            Log.e("Exception is ", e.toString());
        }

        return trainDate;
    }
}
