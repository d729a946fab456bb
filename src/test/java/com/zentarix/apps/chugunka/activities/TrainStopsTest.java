package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.ZoneId;

/** A train's stops, and calendar entries from the result list. */
public class TrainStopsTest extends AppTestBase {

    private static int colour(NShowTrainStops stops, int position) {
        return ((TextView) row(stops.listView, position).findViewById(R.id.tvStopName)).getCurrentTextColor();
    }

    @Test
    public void routeTrainShowsItsStopsBetweenTheStationsAndSetsAnAlarm() throws Exception {
        NSearchTrain search = RouteSearchTest.search(main(), "Минск-Пассажирский", "Михановичи", false);
        search.trainsListView.performItemClick(null, 0, 0);
        NShowTrainStops stops = next(search);
        assertEquals("7101|Минск-Пассажирский — Руденск|07:30| – |07:58|28 мин|ежедневно|", shown((View) stops.findViewById(R.id.ivTrainType).getParent()));
        assertEquals("Минск-Пассажирский - Михановичи", stops.getSupportActionBar().getSubtitle());
        assertEquals("Минск-Пассажирский,Михановичи", firsts(stops.listView));
        row(stops.listView, 1).findViewById(R.id.buttonAddAlert).performClick();
        Intent alarm = shadowOf(stops).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Михановичи", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(58, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test
    public void overnightTrainStopsEndAtTheDestination() throws Exception {
        NSearchTrain search = RouteSearchTest.search(main(), "Москва-Белорусская", "Минск-Пассажирский", false);
        search.trainsListView.performItemClick(null, 0, 0);
        NShowTrainStops stops = next(search);
        assertEquals("Москва-Белорусская,Минск-Пассажирский", firsts(stops.listView));
    }

    @Test
    public void stationTrainShowsAllItsHaltsWithTheStationInRed() throws Exception {
        NMainScreen main = main();
        tab(main, 1);
        pick(main, R.id.tvStation, "Осиповичи");
        click(main, "Все дни");
        click(main, "Расписание станции");
        NSearchTrain search = next(main);
        assertRows("702Б,655Б", search.trainsListView);
        search.trainsListView.performItemClick(null, 0, 0);
        NShowTrainStops stops = next(search);
        assertEquals("Минск-Пассажирский,Осиповичи,Гомель", firsts(stops.listView));
        assertEquals(stops.getResources().getColor(R.color.red), colour(stops, 1));
        assertEquals(stops.getResources().getColor(R.color.dark_grey), colour(stops, 0));
    }

    @Test
    public void siteDownShowsRetryAndRetryLoadsTheStops() throws Exception {
        NSearchTrain search = RouteSearchTest.search(main(), "Минск-Пассажирский", "Молодечно", false);
        siteDown();
        search.trainsListView.performItemClick(null, 0, 0);
        NShowTrainStops stops = next(search);
        assertTrue(visible(stops, R.id.llNoConnection));
        assertEquals("", firsts(stops.listView));
        siteUp();
        click(stops, "Повторить");
        assertFalse(visible(stops, R.id.llNoConnection));
        assertEquals("Минск-Пассажирский,Минск-Северный,Молодечно", firsts(stops.listView));
    }

    @Test
    public void resultRowAddsTheTrainToTheCalendar() throws Exception {
        NSearchTrain search = RouteSearchTest.search(main(), "Минск-Пассажирский", "Молодечно", false);
        row(search.trainsListView, 0).findViewById(R.id.buttonAddToCalendar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Добавить напоминание в календарь или поставить будильник?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent event = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("[08:10]Поезд (6401) Минск-Пассажирский — Молодечно", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("В пути 1 ч 25 мин c 08:10 до 09:35", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        long begin = LocalDate.now().atTime(8, 10).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin + 85 * 60 * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }
}
