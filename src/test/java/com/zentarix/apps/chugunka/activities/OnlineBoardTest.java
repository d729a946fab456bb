/*
 * Tests the online board reached from the main screen's third tab, which loads trains from the
 * RailwaySite. The tests cover the full text of a row, view recycling in NTrainAdapter, switching
 * station through the spinner and keeping that choice, and the no-connection panel with its retry.
 * They also check that a train-type filter still applies after a refresh.
 */
package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NTrain;
import com.zentarix.apps.chugunka.data.adapters.NTrainAdapter;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The stations' online board, opened from the main screen's tab. */
public class OnlineBoardTest extends AppTestBase {

    /**
     * Tab index 2 fires an intent instead of showing a page, so next opens the board with that
     * intent.
     */
    private static OnlineTableActivity open(NMainScreen main) throws Exception {
        tab(main, 2);
        return next(main);
    }

    @Test
    public void boardShowsWayPlatformDelayAndNumbering() throws Exception {
        OnlineTableActivity board = open(main());
        assertRows("7101,025Б,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
        // Row 5 is 871Б in full: number, route, an empty text that still yields "||", time, then
        // way, platform, delay and numbering.
        assertEquals("871Б|Минск-Пассажирский — Брест-Центральный||10:52|Путь: 3|Платформа: 2|Задержка: 5 мин|Нумерация: с головы|",
                shown(row(board.onlineTableListView, 5)));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnTrainsWayPlatformAndDelay() throws Exception {
        OnlineTableActivity board = open(main());
        // The two trains have no fields in common, so leftovers from one row would show in the
        // other.
        NTrain onTime = new NTrain(), late = new NTrain();
        onTime.train_id = "6401"; onTime.way = "4"; onTime.platform = "2";
        late.train_id = "702Б"; late.late = "10 мин";
        // A separate adapter over just these two trains, built on the board as context, isolates
        // recycling from the site's data.
        NTrainAdapter adapter = new NTrainAdapter(board, new ArrayList<>(Arrays.asList(onTime, late)));
        adapter.forOnlineTable();
        View row = adapter.getView(0, null, board.onlineTableListView);
        assertEquals("6401||||Путь: 4|Платформа: 2|", shown(row));
        // Reusing the first row as convertView must not carry over 6401's way and platform; the
        // expected text shows only the delay.
        assertEquals("702Б||||||Задержка: 10 мин|", shown(adapter.getView(1, row, board.onlineTableListView)));
    }

    @Test
    public void stationSpinnerSwitchesTheBoardAndKeepsTheChoice() throws Exception {
        OnlineTableActivity board = open(main());
        // The array is the current station followed by the choices, so position 2 is Гомель.
        assertEquals("[Минск-Пассажирский, Минск-Пассажирский, Гомель, Брест-Центральный]", board.spinnerArray.toString());
        board.spinner.setSelection(2);
        // Spinner selection callbacks are posted, so 100 ms of looper time lets the board switch
        // and reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Гомель", board.spinnerArray.get(0));
        assertRows("702Б,655Б", board.onlineTableListView);
        // A new launcher and board still put Гомель first, so the choice outlives the activity.
        OnlineTableActivity again = open(main());
        assertEquals("Гомель", again.spinnerArray.get(0));
    }

    @Test
    public void siteDownShowsRetryAndRetryReloadsTheBoard() throws Exception {
        OnlineTableActivity board = open(main());
        siteDown();
        choose(board, R.id.action_refresh);
        // With the site stopped, the refresh cannot connect, and the no-connection layout is
        // shown.
        assertTrue(visible(board, R.id.llNoConnection));
        // The new address keeps the retry from being answered by cached data keyed to the old one.
        siteUp();
        click(board, "Повторить");
        assertFalse(visible(board, R.id.llNoConnection));
        assertRows("7101,025Б,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
    }

    @Test
    public void typeFilterHidesBoardTrainsAlsoAfterARefresh() throws Exception {
        OnlineTableActivity board = open(main());
        // Turning off the international icon drops 025Б, so seven rows become six.
        board.findViewById(R.id.imageInternational).performClick();
        assertRows("7101,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
        choose(board, R.id.action_refresh);
        // The refresh reloads from the site, and the same six rows must come back filtered.
        assertRows("7101,6401,7001,702Б,871Б,655Б", board.onlineTableListView);
    }
}
