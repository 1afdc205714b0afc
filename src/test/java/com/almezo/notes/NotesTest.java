/*
 * Logs on with jobs, adds a typed note to job J1001 and checks the JobFieldNote the server
 * records. It then moves the job through statuses 0, 2 and 3 so the notes hub opens, and finds the
 * note in the typed list and its detail screen. Last, it sends a canned note prefilled into the
 * same editor and checks it as the second JobFieldNote.
 */
package com.almezo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.almezo.AppRun;
import com.almezo.app.R;
import com.almezo.app.jobs.MoreJobDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dispatch.Recorded;

/** Typed and canned notes are sent as JobFieldNote, listed under Typed Notes and shown in detail. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Test
    public void notesAreSentListedAndShown() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // The job opened by this name is expected to be J1001, as the jobId assertions below
        // check.
        MoreJobDetails details = run.openJob("Harbour View");

        Activity add = AppRun.menu(details, 12);
        ((EditText) add.findViewById(R.id.AddNoteEditText)).setText("Pump bearing worn, replace next visit");
        // Menu item 0 of the add-note screen sends the note; awaitMessage then waits up to 60 s
        // for the server to record a JobFieldNote.
        shadowOf(add).clickMenuItem(0);
        Recorded note = run.awaitMessage("JobFieldNote", 60000);
        assertEquals("J1001", note.jobId);
        // The body is passed as the failure message, so a mismatch shows the whole XML that was
        // sent.
        assertTrue(note.body, note.body.contains("<FieldNote>Pump bearing worn, replace next visit</FieldNote>"));

        // Typed notes are reached through Add Parts/Notes, which a started job offers.
        for (int status : new int[] {0, 2, 3}) {
            // The job is reopened on each pass and the statuses are applied in the order 0, 2, 3.
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        Activity hub = AppRun.menu(run.openJob("Harbour View"), 13);
        AppRun.clickRow(hub, 1);
        Activity typed = AppRun.next(hub);
        // The list row is checked only for the note's first 20 characters, while the detail screen
        // below must hold the full text.
        assertTrue(AppRun.texts(typed.getWindow().getDecorView()).contains("Pump bearing worn, r"));
        AppRun.clickRow(typed, 0);
        Activity shown = AppRun.next(typed);
        assertEquals("Pump bearing worn, replace next visit", AppRun.texts(shown.findViewById(R.id.textNoteDetails)).trim());

        // Menu item 1 of the typed-notes list opens the canned notes; the text of row 1 prefills
        // AddNoteEditText.
        Activity canned = AppRun.menu(typed, 1);
        AppRun.clickRow(canned, 1);
        Activity prefilled = AppRun.next(canned);
        assertEquals("Parts on order, will return", ((EditText) prefilled.findViewById(R.id.AddNoteEditText)).getText().toString());
        shadowOf(prefilled).clickMenuItem(0);
        // Index 1 below is the second JobFieldNote the server recorded, so this wait for two must
        // come first.
        AppRun.waitFor(() -> run.server.recorded("JobFieldNote").size() == 2, 60000);
        List<Recorded> notes = run.server.recorded("JobFieldNote");
        assertEquals("J1001", notes.get(1).jobId);
        assertTrue(notes.get(1).body.contains("<FieldNote>Parts on order, will return</FieldNote>"));
        run.stop();
    }
}
