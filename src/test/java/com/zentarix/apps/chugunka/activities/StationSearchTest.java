package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;

/** Station search and the search history. */
public class StationSearchTest extends AppTestBase {

    /** Starts a search with the button and comes back from it. */
    private static void searchAndReturn(NMainScreen main, String button) {
        click(main, button);
        Intent search = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(search, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void stationSearchListsTheStationsTrains() throws Exception {
        NMainScreen main = main();
        tab(main, 1);
        click(main, "Все дни");
        pick(main, R.id.tvStation, "Михановичи");
        searchAndReturn(main, "Расписание станции");
        // the date chosen before picking the station and searching is kept
        assertEquals("Расписание на все дни", text(main, R.id.tvDateStation));
        click(main, "Расписание станции");
        NSearchTrain search = next(main);
        assertEquals("Поезда станции: Михановичи", search.ab.getSubtitle());
        assertEquals("7101|Минск-Пассажирский — Руденск|07:58|07:59|1 мин|ежедневно|Минск-Пассажирский, Михановичи, Руденск|Общий||1,20 BYN|\n", rows(search.trainsListView));
    }

    @Test
    public void stationPickedFromTheHistoryIsTheOneSearched() throws Exception {
        NMainScreen main = main();
        tab(main, 1);
        pick(main, R.id.tvStation, "Михановичи");
        searchAndReturn(main, "Расписание станции");
        pick(main, R.id.tvStation, "Руденск");
        searchAndReturn(main, "Расписание станции");
        main.llHistoryStationList.getChildAt(1).performClick();
        assertEquals("Михановичи", text(main, R.id.tvStation));
        click(main, "Расписание станции");
        NSearchTrain search = next(main);
        assertEquals("Поезда станции: Михановичи", search.ab.getSubtitle());
        assertRows("7101", search.trainsListView);
    }

    @Test
    public void historyListsSearchesNewestFirstAndATapRestoresTheRoute() throws Exception {
        NMainScreen main = main();
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Молодечно");
        searchAndReturn(main, "Найти поезда");
        tab(main, 1);
        pick(main, R.id.tvStation, "Михановичи");
        searchAndReturn(main, "Расписание станции");
        assertEquals("Минск-Пассажирский|Молодечно|", shown(main.llHistoryList));
        assertEquals("Михановичи||", shown(main.llHistoryStationList));
        tab(main, 0);
        pick(main, R.id.tvFrom, "Гомель");
        main.llHistoryList.getChildAt(0).performClick();
        assertEquals("Минск-Пассажирский", text(main, R.id.tvFrom));
        assertEquals("Молодечно", text(main, R.id.tvTo));
    }

    @Test
    public void historyKeepsTheFiveNewestAndSkipsRepeats() throws Exception {
        NMainScreen main = main();
        pick(main, R.id.tvFrom, "Минск-Пассажирский");
        pick(main, R.id.tvTo, "Молодечно");
        searchAndReturn(main, "Найти поезда");
        click(main, "Поменять местами");
        searchAndReturn(main, "Найти поезда");
        pick(main, R.id.tvTo, "Гомель");
        searchAndReturn(main, "Найти поезда");
        click(main, "Поменять местами");
        searchAndReturn(main, "Найти поезда");
        pick(main, R.id.tvTo, "Брест-Центральный");
        searchAndReturn(main, "Найти поезда");
        click(main, "Поменять местами");
        searchAndReturn(main, "Найти поезда");
        click(main, "Поменять местами");
        searchAndReturn(main, "Найти поезда");
        assertEquals("Брест-Центральный|Гомель|Гомель|Брест-Центральный|Гомель|Молодечно|Молодечно|Гомель|Молодечно|Минск-Пассажирский|",
                shown(main.llHistoryList));
    }
}
