/*
 * Shared setup and helpers for the screen tests. @Before starts a fresh RailwaySite, makes
 * AsyncTasks run inline and clears NStation's static state; @After stops the site and clears the
 * property. The helpers build on one another. pick is click, then next, then type, then a
 * first-row click, then back. rows, firsts and assertRows all read text through shown, which joins
 * visible TextView texts with '|'. Every helper that triggers UI work idles the main looper
 * afterwards, so the posted results are in place before assertions run.
 */
package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NStation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import stub.site.RailwaySite;

/**
 * Base of the screen tests: each test gets the railway-site stand-in on 127.0.0.1 with the app pointed at it,
 * AsyncTasks run in place (their results still come through the main looper), and the helpers below walk the
 * screens the way the system hands intents and results between them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Replaced by siteUp, so stopSite always stops the server that is current.
     */
    RailwaySite site;

    @Before
    public void startSite() throws Exception {
        site = new RailwaySite();
        System.setProperty("chugunka.site", site.start());
        // Runnable::run makes each AsyncTask's background work run on the calling thread, so
        // idling the main looper is enough to see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // NStation keeps the favourites and their database in static fields, which would outlive this test's app.
        for (String name : new String[] {"fav", "db"}) {
            Field f = NStation.class.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields take null as the target object; setAccessible lets this work whatever
            // the fields' visibility.
            f.set(null, null);
        }
    }

    @After
    public void stopSite() {
        site.stop();
        // Clearing the property keeps a later test from reading the address of a server that has
        // stopped.
        System.clearProperty("chugunka.site");
    }

    /** The site goes down: its address stays, nothing answers there. */
    void siteDown() {
        // Only the server stops; chugunka.site still holds its address, so the app's next request
        // fails to connect.
        site.stop();
    }

    /** The site answers again (at a new address, so cached answers keyed by the old one are not reused). */
    void siteUp() throws Exception {
        site = new RailwaySite();
        System.setProperty("chugunka.site", site.start());
    }

    /**
     * Selects a tab by index; getTabAt returns null past the last tab, which then fails with a
     * NullPointerException.
     */
    static void tab(NMainScreen main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
    }

    /** Chooses an item of the main screen's drawer. */
    static void drawer(NMainScreen main, String item) {
        // The drawer is opened first so its RecyclerView has children to match against.
        main.drawer.openDrawer();
        RecyclerView items = main.drawer.getRecyclerView();
        // The trailing '|' makes the label match a whole text, so "Что нового" does not match an
        // item shown as "Что нового?". Every child that matches is clicked, not just the first.
        for (int i = 0; i < items.getChildCount(); i++)
            if (shown(items.getChildAt(i)).contains(item + "|")) items.getChildAt(i).performClick();
        // Runs the click's posted work, so any intent it fires is recorded before next reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a new NMainScreen and takes it through create, start, resume and visible.
     */
    static NMainScreen main() {
        return Robolectric.buildActivity(NMainScreen.class).setup().get();
    }

    /** Opens the screen that the activity has just started, with the intent it fired. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the oldest recorded intent, so two calls open two
        // different screens. It gives null when no intent was fired, and the next line then throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved from the intent's component name, and the activity is built with
        // that same intent, as the system would do. The cast to T is unchecked, so a wrong
        // expected type fails only at the caller's assignment.
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands the result of a finished (or left) screen back to the screen that started it. */
    static void back(Activity to, Activity from) {
        // from's own starting intent is given as the request, so the receiving screen gets its
        // original request code, together with the code and data from set through setResult.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Chooses a station for the main screen's field (tvFrom, tvTo or tvStation) by typing its name. */
    static void pick(NMainScreen main, int field, String name) throws ClassNotFoundException {
        // The click must fire the selection screen's intent for next to open it.
        main.findViewById(field).performClick();
        NSelectStation select = next(main);
        type(select, name);
        // Row 0 is clicked, so the typed name should make the wanted station the first match.
        select.listView.performItemClick(null, 0, 0);
        back(main, select);
    }

    static void type(NSelectStation select, String text) {
        MenuItem search = menu(select).findItem(R.id.action_search);
        // The SearchView exists as the action view only once the item is expanded; setQuery with
        // submit false filters without submitting.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's action-bar menu, once the bar has been drawn. */
    static Menu menu(Activity activity) {
        // Lets 100 ms of looper time pass, so the menu posted by the toolbar is inflated before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The support action bar is the Toolbar with appcompat's action_bar id.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Chooses an item of the screen's action-bar menu. */
    static void choose(Activity activity, int item) {
        // With flags 0 the item runs as if tapped, which reaches the activity's item handler.
        menu(activity).performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view that shows this text (or the row holding it). */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches on a case-insensitive substring, so the first hit may be a
        // view whose text only contains the given text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + text, found.isEmpty());
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view shows (visible views only), joined by "|". */
    static String shown(View view) {
        // A hidden view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Every visible TextView adds its text and a '|', even when the text is empty. That is why
        // an empty label shows as "||" in the board expectations.
        String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        // Children follow the parent's own text in index order, giving a depth-first reading.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += shown(((ViewGroup) view).getChildAt(i));
        return text;
    }

    static View row(ListView list, int position) {
        // Asks the adapter for a new view with no convertView, so the row shows only its own item,
        // even when the row is off screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows a list shows, one line each. */
    static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        // Each row becomes its shown text followed by a newline; a null adapter gives an empty
        // string.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) text.append(shown(row(list, i))).append('\n');
        return text.toString();
    }

    /** The first text of each row a list shows (the train number, the station name), joined by ",". */
    static String firsts(ListView list) {
        // (?m) makes $ match at each line end, so everything from a row's first '|' onward is
        // dropped. For example, "871Б|Минск…|\n655Б|…|\n" becomes "871Б\n655Б" after trim, then
        // "871Б,655Б".
        return rows(list).replaceAll("(?m)\\|.*$", "").trim().replace('\n', ',');
    }

    /** Asserts the rows' first texts, letting the main looper run (for up to 5 s) until the list's filter pass,
     * which runs on a thread of its own, has published them. */
    static void assertRows(String expected, ListView list) throws InterruptedException {
        // Each round sleeps so the filter thread can advance, then idles the looper to deliver
        // what it published. The loop stops early on a match, and the final assert reports the
        // last value seen.
        for (int i = 0; i < 500 && !expected.equals(firsts(list)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, firsts(list));
    }

    static String text(Activity activity, int id) {
        // Fails with ClassCastException if the view is not a TextView, and with
        // NullPointerException if the screen has no such id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
