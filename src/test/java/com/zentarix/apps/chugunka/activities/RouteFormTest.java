/*
 * Tests the route form on the main screen. Stations are chosen through pick, then buttons are
 * clicked by their labels. The tests cover swapping stations, all-days mode, the date picker's
 * range and chosen date, and the help dialog when a station is missing. They also cover the
 * diesels-and-electric-trains box and the type icons with their legend, ending with the results
 * listed on NSearchTrain.
 */
package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentarix.apps.chugunka.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;

import hirondelle.date4j.DateTime;

/** The route form of the main screen. */
public class RouteFormTest extends AppTestBase {

    /**
     * Caldroid holds its bounds as date4j DateTime values; the YYYY-MM-DD pattern gives the same
     * text as LocalDate.toString.
     */
    private static String day(Object dateTime) {
        return ((DateTime) dateTime).format("YYYY-MM-DD");
    }

    @Test
    public void swapAllDatesAndTheDatePicker() throws Exception {
        NMainScreen main = main();
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Молодечно");
        click(main, "Поменять местами");
        assertEquals("Молодечно", text(main, R.id.tvFrom));
        assertEquals("Минск-Пассажирский", text(main, R.id.tvTo));
        // All-days mode replaces the date line and hides its own button; choosing a date further
        // down shows the button again.
        click(main, "Все дни");
        assertEquals("Расписание на все дни", text(main, R.id.tvDateStation));
        assertFalse(visible(main, R.id.buttonAllDates));

        // Clicking the date opens the Caldroid picker, and idling lets its fragment be added.
        main.findViewById(R.id.tvDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> range = main.caldroidFragment.getCaldroidData();
        LocalDate today = LocalDate.now();
        assertEquals(today.toString(), day(range.get("_minDateTime")));
        // The selectable range runs from today to 60 days ahead.
        assertEquals(today.plusDays(60).toString(), day(range.get("_maxDateTime")));
        LocalDate chosen = today.plusDays(3);
        // The listener is called directly with the chosen day's local midnight, as a tap would do;
        // the view argument is null.
        main.caldroidFragment.getCaldroidListener().onSelectDate(Date.from(chosen.atStartOfDay(ZoneId.systemDefault()).toInstant()), null);
        // tvDate shows the chosen day as dd.MM.yyyy.
        assertEquals(chosen.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), text(main, R.id.tvDate));
        assertTrue(visible(main, R.id.buttonAllDates));
    }

    @Test
    public void searchWithAStationMissingShowsTheHelpDialog() throws Exception {
        NMainScreen main = main();
        // Only the origin is set, so the search has no destination.
        pick(main, R.id.tvFrom, "Молодечно");
        click(main, "Найти поезда");
        assertEquals("Как искать?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        tab(main, 1);
        // Tab 1's station schedule has no station chosen either, and shows the dialog again.
        click(main, "Расписание станции");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // pick already consumed the selection screen's intent, so null here means the search did
        // not navigate.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dieselOnlyKeepsCityRegionalAndAirportTrains() throws Exception {
        NMainScreen main = main();
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Брест-Центральный");
        click(main, "Все дни");
        click(main, "Только дизели и электрички");
        assertTrue(((CheckBox) main.findViewById(R.id.dieselsAndElecCheckBoxStation)).isChecked());
        // Once the box is checked, the row of type filters is hidden.
        assertFalse(visible(main, R.id.llFilterTrains));
        click(main, "Найти поезда");
        NSearchTrain search = next(main);
        // Of the Минск-Пассажирский to Брест-Центральный trains, only 871Б remains.
        assertRows("871Б", search.trainsListView);
    }

    @Test
    public void typeIconsFilterTheSearchAndHaveALegend() throws Exception {
        NMainScreen main = main();
        click(main, "Типы?");
        assertTrue(visible(main, R.id.layoutTypesHelp));
        assertFalse(visible(main, R.id.layoutTypes));
        click(main, "Закрыть");
        assertTrue(visible(main, R.id.layoutTypes));
        main.findViewById(R.id.imageInternational).performClick();
        // A type icon that is turned off is dimmed to alpha 0.4.
        assertEquals(0.4f, main.findViewById(R.id.imageInternational).getAlpha(), 0.01f);
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Брест-Центральный");
        click(main, "Все дни");
        click(main, "Найти поезда");
        NSearchTrain search = next(main);
        // With international trains excluded, the route lists 655Б and 871Б.
        assertRows("655Б,871Б", search.trainsListView);
    }
}
