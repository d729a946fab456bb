package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ImageView;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** Route search from the main screen. */
public class RouteSearchTest extends AppTestBase {

    static NSearchTrain search(NMainScreen main, String from, String to, boolean allDates) throws Exception {
        pick(main, R.id.tvFrom, from);
        pick(main, R.id.tvTo, to);
        if (allDates) click(main, "Все дни");
        click(main, "Найти поезда");
        return next(main);
    }

    @Test
    public void listShowsTimesDurationDaysTypeSeatsAndPrices() throws Exception {
        NSearchTrain search = search(main(), "Минск-Пассажирский", "Молодечно", false);
        assertEquals("Расписание: " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), search.ab.getTitle());
        assertEquals("Минск-Пассажирский - Молодечно", search.ab.getSubtitle());
        assertEquals("6401|Минск-Пассажирский — Молодечно|08:10|09:35|1 ч 25 мин|ежедневно|везде|Общий|40|2,10 BYN|Сидячий|120|3,50 BYN|\n", rows(search.trainsListView));
        assertEquals(R.drawable.s_regional_economy, shadowOf(((ImageView) row(search.trainsListView, 0).findViewById(R.id.ivTrainType)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void typeAndDepartedFiltersHideTrains() throws Exception {
        NSearchTrain search = search(main(), "Минск-Пассажирский", "Брест-Центральный", true);
        assertRows("655Б,025Б,871Б", search.trainsListView);
        assertFalse(visible(search, R.id.imageCity));
        search.findViewById(R.id.imageInternational).performClick();
        assertRows("655Б,871Б", search.trainsListView);
        search.findViewById(R.id.imageShowDepartured).performClick();
        // Hidden now: the trains whose departure today (00:10, 10:52) has passed.
        LocalTime now = LocalTime.now();
        assertRows(now.isBefore(LocalTime.of(0, 10)) ? "655Б,871Б" : now.isBefore(LocalTime.of(10, 52)) ? "871Б" : "", search.trainsListView);
    }

    @Test
    public void siteDownOffersTheCachedPageAndTheMenuRefreshes() throws Exception {
        NSearchTrain search = search(main(), "Минск-Пассажирский", "Молодечно", false);
        siteDown();
        choose(search, R.id.action_update_cache);
        assertTrue(visible(search, R.id.llNoConnection));
        assertTrue(visible(search, R.id.llLoadFromCache));
        assertTrue(text(search, R.id.tvCachedResultUpdateTime).matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        click(search, "Показать сохранённое");
        assertFalse(visible(search, R.id.llNoConnection));
        assertTrue(search.ab.getTitle().toString().matches("Из кэша \\(\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\)"));
        assertRows("6401", search.trainsListView);
        siteUp();
        choose(search, R.id.action_update_cache);
        assertTrue(search.ab.getTitle().toString().startsWith("Расписание: "));
        assertTrue(menu(search).findItem(R.id.action_update_cache).isVisible());
    }

    @Test
    public void siteDownWithoutCacheShowsRetryAndRetryLoads() throws Exception {
        NMainScreen main = main();
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Молодечно");
        siteDown();
        click(main, "Найти поезда");
        NSearchTrain search = next(main);
        assertTrue(visible(search, R.id.llNoConnection));
        assertFalse(visible(search, R.id.llLoadFromCache));
        siteUp();
        click(search, "Повторить");
        assertFalse(visible(search, R.id.llNoConnection));
        assertRows("6401", search.trainsListView);
    }

    @Test
    public void routeWithoutTrainsShowsNoResultsUntilTheNextLoad() throws Exception {
        NSearchTrain search = search(main(), "Молодечно", "Минск-Пассажирский", false);
        assertTrue(visible(search, R.id.llNoResults));
        assertRows("", search.trainsListView);
        siteDown();
        choose(search, R.id.action_update_cache);
        assertTrue(visible(search, R.id.llNoConnection));
        assertFalse(visible(search, R.id.llNoResults));
    }

    @Test
    public void calendarEntryForATrainWithoutAReadableDateLeavesTheTimesToTheCalendar() throws Exception {
        NSearchTrain search = search(main(), "Минск-Пассажирский", "Молодечно", false);
        search.adapter.getItem(0).tripDate = "";  // a date that does not parse
        row(search.trainsListView, 0).findViewById(R.id.buttonAddToCalendar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent entry = shadowOf(search).getNextStartedActivity();
        assertEquals("[08:10]Поезд (6401) Минск-Пассажирский — Молодечно", entry.getStringExtra(CalendarContract.Events.TITLE));
        assertFalse(entry.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
    }
}
