package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts on the dashboard with the site defaults from the server. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveStartTest {

    @Test
    public void loggedOutStartShowsFourTilesAndLoadsSiteDefaults() {
        AppTestSupport.server();
        AppTestSupport.skipTour();
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();

        assertEquals(View.VISIBLE, perspective.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_counter).getVisibility());

        AppTestSupport.waitUntil(() -> perspective.countries.size() > 1);
        assertEquals("Select Country", perspective.countries.get(0).getValueShow());
        assertFalse(AppTestSupport.prefs().getString("app_phone", "").isEmpty());
        assertTrue(AppTestSupport.prefs().getString("app_email", "").contains("@"));
        assertFalse(AppTestSupport.prefs().getString("whatsapp_no", "").isEmpty());
    }
}
