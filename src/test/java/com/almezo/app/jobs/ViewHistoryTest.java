/*
 * Starts Harbour View and opens History (menu item 14). It then walks the history table,
 * collecting for each row the first text line and the resource ID its icon was made from. The
 * collected map must equal the four expected statuses with their drawables.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.almezo.AppRun;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** History lists the job's status changes, each with its status icon. */
@RunWith(RobolectricTestRunner.class)
public class ViewHistoryTest {

    @Test
    public void historyShowsEachStatusChangeWithItsIcon() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Accept, En route, Start: History is offered once the job is started.
        for (int status : new int[] {0, 2, 3}) {
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        Activity history = AppRun.menu(run.openJob("Harbour View"), 14);
        assertTrue(history instanceof ViewHistory);

        TableLayout table = (TableLayout) history.findViewById(R.id.ViewHistoryTable);
        Map<String, Integer> icons = new HashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each table row wraps a group that holds the icon at position 0 and the texts at
            // position 1; the first text line is the status message.
            ViewGroup row = (ViewGroup) ((ViewGroup) table.getChildAt(i)).getChildAt(0);
            ImageView icon = (ImageView) row.getChildAt(0);
            String message = AppRun.texts(row.getChildAt(1)).split("\n")[0];
            icons.put(message, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Map equality ignores row order but needs exactly these four messages. A repeated message
        // would overwrite its earlier entry.
        assertEquals(Map.of("Received", R.drawable.pending, "Accepted", R.drawable.accepted,
                "En Route", R.drawable.enroute, "Started", R.drawable.started), icons);
        run.stop();
    }
}
