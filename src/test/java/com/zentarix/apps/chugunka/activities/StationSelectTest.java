package com.zentarix.apps.chugunka.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.zentarix.apps.chugunka.R;

import org.junit.Test;

/** Choosing a station, and favourite stations. */
public class StationSelectTest extends AppTestBase {

    private static NSelectStation open(NMainScreen main, int field) throws Exception {
        main.findViewById(field).performClick();
        return next(main);
    }

    private static int bookmark(NSelectStation select, int position) {
        return shadowOf(((ImageView) row(select.listView, position).findViewById(R.id.buttonBookmark)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedStationComesBackToTheMainScreen() throws Exception {
        NMainScreen main = main();
        NSelectStation select = open(main, R.id.tvTo);
        assertEquals("Куда", select.getSupportActionBar().getTitle());
        assertEquals("Минск-Пассажирский|Минск, Беларусь|\nМинск-Восточный|Минск, Беларусь|\nМинск-Северный|Минск, Беларусь|\n", rows(select.listView));
        type(select, "мол");
        assertEquals("Молодечно|Минская область, Беларусь|\n", rows(select.listView));
        select.listView.performItemClick(null, 0, 0);
        back(main, select);
        assertEquals("Молодечно", main.tvTo.getText().toString());
    }

    @Test
    public void listShowsAtMostTenMatchesAndTheMinskHintForMiTerms() throws Exception {
        NSelectStation select = open(main(), R.id.tvFrom);
        assertTrue(visible(select, R.id.tvSearchMinsk));
        type(select, "м");
        assertEquals(10, select.listView.getAdapter().getCount());
        assertFalse(visible(select, R.id.tvSearchMinsk));
        type(select, "минск-");
        assertEquals(3, select.listView.getAdapter().getCount());
        assertFalse(visible(select, R.id.tvSearchMinsk));
        type(select, "щ");
        assertEquals(0, select.listView.getAdapter().getCount());
        assertFalse(visible(select, R.id.llNoConnection));
    }

    @Test
    public void siteDownServesCachedTermsAndOffersRetryForOthers() throws Exception {
        NSelectStation select = open(main(), R.id.tvStation);
        siteDown();
        type(select, "мин");
        assertEquals(3, select.listView.getAdapter().getCount());
        assertFalse(visible(select, R.id.llNoConnection));
        type(select, "гом");
        assertTrue(visible(select, R.id.llNoConnection));
        assertEquals(0, select.listView.getAdapter().getCount());
        siteUp();
        click(select, "Повторить");
        assertFalse(visible(select, R.id.llNoConnection));
        assertEquals("Гомель|Гомельская область, Беларусь|\n", rows(select.listView));
    }

    @Test
    public void bookmarkedStationIsListedForAnEmptyQueryUntilRemoved() throws Exception {
        NSelectStation select = open(main(), R.id.tvFrom);
        row(select.listView, 0).findViewById(R.id.buttonBookmark).performClick();
        type(select, "мол");
        type(select, "");
        assertEquals("Минск-Пассажирский|Минск, Беларусь|\n", rows(select.listView));
        assertEquals(R.drawable.bookmark_filled, bookmark(select, 0));
        row(select.listView, 0).findViewById(R.id.buttonBookmark).performClick();
        type(select, "мин");
        assertEquals(R.drawable.bookmark_not_filled, bookmark(select, 0));
    }
}
