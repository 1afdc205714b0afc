/*
 * Records a voice note for a started job and plays it back under Robolectric. Every MediaPlayer is
 * made to report a 5 s length, and the job is moved through statuses 0, 2 and 3 so the notes hub
 * opens. The Voice Notes screen starts empty. A note named "Meter room" is recorded by two clicks,
 * with its file written in between, then saved and checked in VoiceNoteLookup. After the list
 * refreshes, the note is played and its title and time left are checked.
 */
package com.almezo.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.nio.file.Files;

/** A recorded voice note is stored for the job, listed under Voice Notes and played back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNotesTest {

    @Test
    public void voiceNoteIsRecordedListedAndPlayed() throws Exception {
        // The 5000 ms length is what makes PlaybackTimeLeft read " 5 seconds left." once playback
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));   // each recording plays 5 s
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Accept, En route, Start: Add Parts/Notes is offered once the job is started.
        for (int status : new int[] {0, 2, 3}) {
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        Activity hub = AppRun.menu(run.openJob("Harbour View"), 13);
        AppRun.clickRow(hub, 2);
        // The hub only starts the intent, so VoiceNotes is built from it here; setup() runs
        // create, start and resume, which fills the table.
        ActivityController<VoiceNotes> notes = Robolectric.buildActivity(VoiceNotes.class, shadowOf(hub).getNextStartedActivity()).setup();
        assertTrue(AppRun.texts(notes.get().findViewById(R.id.VoiceNotesTable)).contains("No voice notes found"));

        Activity add = AppRun.menu(notes.get(), 0);
        ((EditText) add.findViewById(R.id.AddNoteEditText)).setText("Meter room");
        ViewGroup bar = (ViewGroup) add.findViewById(R.id.VoiceNoteMenuBar);
        // The record button is the first child of the bar's first group. It is clicked once to
        // start and again to stop.
        View record = ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
        record.performClick();
        // Waiting for the countdown text makes sure recording has begun before the file is
        // written.
        AppRun.waitFor(() -> text(add, R.id.RecordingTimeLeft).contains("seconds left"), 5000);
        // The file is named after the note's text plus ".3gp" in the app's files directory, so it
        // must exist before the second click and the save.
        File recording = new File(add.getFilesDir(), "Meter room.3gp");
        Files.write(recording.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});   // what the microphone gave
        record.performClick();
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();                 // Save
        assertTrue(add.isFinishing());
        // The name and the directory are stored in separate columns, and exactly one row for J1001
        // must match both.
        assertEquals(1, DatabaseUtils.queryNumEntries(Almezo.getDb(), "VoiceNoteLookup", "jobID = ? AND voiceNoteName = ? AND voiceNotePath = ?",
                new String[] {"J1001", "Meter room.3gp", add.getFilesDir().getAbsolutePath()}));

        // Pausing and resuming makes the list read the saved note again; the empty-list text is
        // then gone.
        notes.pause().resume();
        assertEquals("Meter room", AppRun.texts(notes.get().findViewById(R.id.VoiceNotesTable)).trim());
        AppRun.clickRow(notes.get(), 0);
        Activity play = AppRun.next(notes.get());
        play.findViewById(R.id.imageButtonPlayPause).performClick();
        // The expected text has a leading space and must match exactly.
        AppRun.waitFor(() -> text(play, R.id.PlaybackTimeLeft).equals(" 5 seconds left."), 5000);
        assertEquals("Playing: Meter room", text(play, R.id.PlayVoiceNoteTitleText));
        run.stop();
    }

    /**
     * The view with this id is assumed to be a TextView; any other type fails the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
