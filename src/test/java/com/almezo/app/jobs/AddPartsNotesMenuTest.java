/*
 * Drives Harbour View through Accept, En route and Start, reopening it from the job list for each
 * menu item, then opens menu item 13, the parts and notes hub. It checks that rows 0 to 3 of the
 * hub open parts and labour, typed notes, voice notes and more job information, in that order.
 */
package com.almezo.app.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.almezo.AppRun;
import com.almezo.notes.TypeNotes;
import com.almezo.notes.VoiceNotes;
import com.almezo.parts.PartsLaborItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Add Parts / Notes hub of a started job opens parts, typed notes, voice notes and more information. */
@RunWith(RobolectricTestRunner.class)
public class AddPartsNotesMenuTest {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Each status item is chosen on a newly opened details screen. The hub is only used after
        // the job has been started.
        for (int status : new int[] {0, 2, 3}) {        // Accept, Enroute, Start
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        Activity hub = AppRun.menu(run.openJob("Harbour View"), 13);

        // The array order is the row order the hub must show, so a reordered menu fails at the
        // first row whose screen class differs.
        Class<?>[] screens = {PartsLaborItems.class, TypeNotes.class, VoiceNotes.class, MoreJobInformation.class};
        for (int row = 0; row < screens.length; row++) {
            AppRun.clickRow(hub, row);
            Activity opened = AppRun.next(hub);
            assertEquals(screens[row], opened.getClass());
            opened.finish();
        }
        run.stop();
    }
}
