/*
 * Checks the incident detail screen opened from the main screen's alerts list: the first alert's
 * text, a reply posted to its tweet on the test server, and the toast and disabled button when no
 * Twitter account is stored. Each test starts the main screen through AppStart and taps the first
 * alert row.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends ServerTestBase {

    /** Taps the first alert row and opens the screen it asks for. */
    private IncidentDetailActivity openFirstAlert() throws Exception {
        MainActivity main = startMain().get();
        ListView alerts = (ListView) AppStart.fragment(main, R.id.fragmentAlerts).getView();
        View row = alerts.getAdapter().getView(0, null, alerts);
        // getView builds the row here; a null drawable would mean the row's icon was never set.
        assertNotNull(((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable());
        shadowOf(alerts).performItemClick(0);
        // The tap only requests the detail screen; the test builds the activity from that intent,
        // so the JSON extra is the one the list passed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IncidentDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IncidentDetailActivity.class, intent).setup().get();
    }

    private static String text(IncidentDetailActivity detail, int viewId) {
        return ((TextView) detail.findViewById(viewId)).getText().toString();
    }

    private static void reply(IncidentDetailActivity detail, String reply) {
        ((EditText) detail.findViewById(R.id.editTextReply)).setText(reply);
        detail.findViewById(R.id.buttonSendReply).performClick();
    }

    @Test
    public void tapOnAnAlertShowsItsDetail() throws Exception {
        IncidentDetailActivity detail = openFirstAlert();

        assertEquals("Accident (severe delay)", text(detail, R.id.textViewTitle));
        assertEquals("M60 clockwise J12 to J13: two lanes closed after a collision",
                text(detail, R.id.textViewOverview));
        assertEquals("Two lanes closed, queues back to J11.", text(detail, R.id.textViewDescription));
        assertEquals("Created 2026-12-18T07:10:00Z", text(detail, R.id.textViewCreatedAt));
    }

    @Test
    public void signedInUserRepliesToTheIncidentsTweet() throws Exception {
        // Tokens are stored before the screen opens so that checkAuthState, run in onCreate, finds
        // the account and enables the send button.
        prefs().setTwitterOAuthToken("token");
        prefs().setTwitterOAuthSecret("secret");
        IncidentDetailActivity detail = openFirstAlert();

        reply(detail, "Still queueing at J12");

        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("Reply sent")));
        JSONObject tweet = server.tweets.get(0);
        assertEquals("Still queueing at J12", tweet.getString("text"));
        // The reply targets the tweet id carried in the first alert's JSON.
        assertEquals(1000000000000000001L, tweet.getLong("in_reply_to_status_id"));

        // An empty reply is refused by the server; its error reaches the toast and no second tweet
        // is stored.
        reply(detail, "");
        assertTrue(AppStart.runUntil(() -> ShadowToast.getTextOfLatestToast()
                .contains("Missing required parameter: status.")));
        assertEquals(1, server.tweets.size());
    }

    @Test
    public void withoutAnAccountTheUserIsTold() throws Exception {
        IncidentDetailActivity detail = openFirstAlert();

        // Both hold straight after setup, so the missing account is reported while the screen is
        // created.
        assertTrue(ShadowToast.showedToast("No Twitter account authorised: replies can't be sent"));
        assertFalse(detail.findViewById(R.id.buttonSendReply).isEnabled());
    }
}
