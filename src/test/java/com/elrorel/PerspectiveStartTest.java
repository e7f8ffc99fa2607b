/*
 * Starts the dashboard logged out and checks that only the four-tile layout and no counter are
 * visible. It then checks the site defaults loaded from the server's default_data action: the
 * country list with its placeholder, and the contact details saved to preferences.
 */
package com.elrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ordersserver.OrdersServer;

/** The app starts on the dashboard with the site defaults from the server. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveStartTest {

    @Test
    public void loggedOutStartShowsFourTilesAndLoadsSiteDefaults() throws Exception {
        AppTestSupport.server();
        // Both run before the activity is built, so it starts against the test server and past the
        // tour.
        AppTestSupport.skipTour();
        final Perspective perspective = Robolectric.buildActivity(Perspective.class).setup().get();

        assertEquals(View.VISIBLE, perspective.findViewById(R.id.layout_fourOptions).getVisibility());
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_sixOptions).getVisibility());
        assertEquals(View.GONE, perspective.findViewById(R.id.layout_counter).getVisibility());

        // Countries load after start-up; more than one entry means the served ones arrived after
        // the placeholder.
        AppTestSupport.waitUntil(() -> perspective.countries.size() > 1);
        JSONArray served = new JSONObject(AppTestSupport.post(AppTestSupport.server().url()
                + OrdersServer.API_PATH + "?from=DC&action=default_data", "")).getJSONArray("country");
        // The list is the "Select Country" placeholder followed by every served country in order,
        // so it holds one more entry than the reply.
        assertEquals(1 + served.length(), perspective.countries.size());
        assertEquals("Select Country", perspective.countries.get(0).getValueShow());
        assertEquals(served.getJSONObject(0).getString("valueshow"), perspective.countries.get(1).getValueShow());
        // The same reply stores the phone, email and WhatsApp number in preferences for later
        // screens.
        assertFalse(AppTestSupport.prefs().getString("app_phone", "").isEmpty());
        assertTrue(AppTestSupport.prefs().getString("app_email", "").contains("@"));
        assertFalse(AppTestSupport.prefs().getString("whatsapp_no", "").isEmpty());
    }
}
