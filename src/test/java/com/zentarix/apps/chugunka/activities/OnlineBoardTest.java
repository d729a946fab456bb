package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;

import java.time.Duration;

/** Job i: the stations' online board, opened from the main screen's tab. */
public class OnlineBoardTest extends AppTestBase {

    private static OnlineTableActivity open(NMainScreen main) throws Exception {
        tab(main, 2);
        return next(main);
    }

    @Test
    public void boardShowsWayPlatformDelayAndNumbering() throws Exception {
        OnlineTableActivity board = open(main());
        assertRows("7101,025Б,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
        assertEquals("871Б|Минск-Пассажирский — Брест-Центральный||10:52|Путь: 3|Платформа: 2|Задержка: 5 мин|Нумерация: с головы|",
                shown(row(board.onlineTableListView, 5)));
    }

    @Test
    public void stationSpinnerSwitchesTheBoardAndKeepsTheChoice() throws Exception {
        OnlineTableActivity board = open(main());
        assertEquals("[Минск-Пассажирский, Минск-Пассажирский, Гомель, Брест-Центральный]", board.spinnerArray.toString());
        board.spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Гомель", board.spinnerArray.get(0));
        assertRows("702Б,655Б", board.onlineTableListView);
        OnlineTableActivity again = open(main());
        assertEquals("Гомель", again.spinnerArray.get(0));
    }

    @Test
    public void siteDownShowsRetryAndRetryReloadsTheBoard() throws Exception {
        OnlineTableActivity board = open(main());
        siteDown();
        choose(board, R.id.action_refresh);
        assertTrue(visible(board, R.id.llNoConnection));
        siteUp();
        click(board, "Повторить");
        assertFalse(visible(board, R.id.llNoConnection));
        assertRows("7101,025Б,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
    }

    @Test
    public void typeFilterHidesBoardTrainsAlsoAfterARefresh() throws Exception {
        OnlineTableActivity board = open(main());
        board.findViewById(R.id.imageInternational).performClick();
        assertRows("7101,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
        choose(board, R.id.action_refresh);
        assertRows("7101,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
    }
}
