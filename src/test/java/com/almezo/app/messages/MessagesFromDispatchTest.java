/*
 * Logs on and queues a PopUp with ID M77 on the server. It waits for the app to show the PopUp and
 * reply Received, and checks that the message is stored in MessageHistory. It then dismisses the
 * alert, opens the message list from the main screen, opens the message's details and deletes it
 * from the details menu. After that the table is empty and the list shows the no-messages text.
 */
package com.almezo.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Recorded;

/** A PopUp from dispatch shows, is stored and answered; MessagesView lists it, Details shows and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFromDispatchTest {

    private static final String TEXT = "Don't park in bay 4 today";

    @Test
    public void popUpIsShownStoredAnsweredListedAndDeleted() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would

        // The app polls the stand-in once a minute.
        run.server.queuePopUp(AppRun.DEVICE, "M77", TEXT);
        // A 150-second timeout covers more than two one-minute polls.
        AppRun.waitFor(() -> alertShowing() != null, 150000);
        AlertDialog alert = alertShowing();
        // The reply is awaited before the alert's button is pressed, so the Received reply must be
        // sent when the PopUp is delivered, not when it is confirmed.
        Recorded reply = run.awaitMessage("PopUp", 60000);
        assertNotNull("no PopUp reply", reply);
        assertTrue(reply.body, reply.body.contains("<ID>M77</ID><Result>Received</Result>"));
        // Rows are joined as message|messageID with nothing between rows, so this string means
        // exactly one stored row.
        assertEquals("Don%44t park in bay 4 today|M77", storedMessages()); // stored encoded, shown decoded
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        run.main().findViewById(R.id.MessagesButton).performClick();
        Activity list = AppRun.next(run.main());
        assertTrue(AppRun.texts(list.findViewById(R.id.MessagesViewTable)).contains(TEXT));
        AppRun.clickRow(list, 0);
        Activity details = AppRun.next(list);
        assertEquals(TEXT, ((TextView) details.findViewById(R.id.MessageDetailText)).getText().toString());
        // The timestamp depends on when the message arrived, so only its length of 16 characters
        // is checked.
        assertEquals(16, ((TextView) details.findViewById(R.id.MessageDetailTimestampText)).getText().length());

        AppRun.menu(details, 0);
        assertTrue(details.isFinishing());
        // An empty string means no rows are left in MessageHistory.
        assertEquals("", storedMessages());
        run.main().findViewById(R.id.MessagesButton).performClick();
        Activity again = AppRun.next(run.main());
        String shown = AppRun.texts(again.findViewById(R.id.MessagesViewTable));
        assertTrue(shown, shown.contains(again.getString(R.string.NoMessagesFound)));
        assertFalse(shown.contains(TEXT));
        run.stop();
    }

    /** The alert showing the PopUp's text (other alerts, such as a passed commitment, may show too). */
    private static AlertDialog alertShowing() {
        // Searches every dialog shown so far, not only the latest, because another alert may have
        // opened after the PopUp.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Dialogs that are dismissed, have no standard message view, or show other text are
            // skipped.
            if (d.isShowing() && message != null && TEXT.equals(message.getText().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Appends message and messageID of each row as message|messageID, with no separator between
     * rows, and returns an empty string when the table has no rows.
     */
    private static String storedMessages() {
        StringBuilder sb = new StringBuilder();
        Cursor c = Almezo.getDb().rawQuery("SELECT message, messageID FROM MessageHistory", null);
        while (c.moveToNext()) {
            sb.append(c.getString(0)).append('|').append(c.getString(1));
        }
        c.close();
        return sb.toString();
    }
}
