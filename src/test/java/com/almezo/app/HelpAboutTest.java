/*
 * Walks the Help and About screens from the main menu: Help row 0 must fire a view intent for the
 * manual address, rows 1 to 4 must open the four pages each showing its title and body string, and
 * About must show the app version, the host with the server version, and open AboutExtras with the
 * licence text.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.almezo.AppRun;
import com.almezo.app.help.PrivacyPolicy;
import com.almezo.app.help.StatusIcons;
import com.almezo.app.help.TechSupport;
import com.almezo.app.help.UsingeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Help opens the manual link and its four pages; About shows the versions and host, AboutExtras the licences. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Test
    public void helpPagesAndAboutShow() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        run.main.pause().resume(); // back on the main screen once Settings has closed, as the system would

        Activity help = AppRun.menu(run.main(), 3);
        AppRun.clickRow(help, 0);
        // Row 0 leaves the app, so its intent is only inspected and no activity is built for it.
        Intent manual = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://manual-portal.example/docs/help.jsp", manual.getDataString());
        List<Class<?>> pages = List.of(UsingeService.class, TechSupport.class, StatusIcons.class, PrivacyPolicy.class);
        int[] titles = {R.string.UsingeServiceTitle, R.string.TechSupportTitle, R.string.StatusIconsTitle, R.string.PrivacyPolicyTitle};
        // Bodies pair with pages by index; the StatusIcons page is checked for the Missed string.
        int[] bodies = {R.string.UsingeServiceText, R.string.TechSupportText, R.string.Missed, R.string.PrivacyPolicyText};
        for (int i = 0; i < pages.size(); i++) {
            // Rows are offset by one because row 0 is the manual link; each pass clicks the same
            // Help screen again.
            AppRun.clickRow(help, i + 1);
            Activity page = AppRun.next(help);
            assertEquals(pages.get(i), page.getClass());
            String shown = AppRun.texts(page.getWindow().getDecorView());
            // The whole shown text is the failure message, so a missing string can be seen in the
            // report.
            assertTrue(shown, shown.contains(page.getString(titles[i])) && shown.contains(page.getString(bodies[i])));
        }

        Activity about = AppRun.menu(run.main(), 4);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The expected text is the host address that start wrote into ConfigTable, a space and the
        // server's version.
        assertEquals(run.server.getAddress() + " 4.7.1-standin", ((TextView) about.findViewById(R.id.serverversion)).getText().toString());
        about.findViewById(R.id.licenses).performClick();
        Activity extras = AppRun.next(about);
        assertEquals(about.getString(R.string.LICENSETEXT), ((TextView) extras.findViewById(R.id.almezoExtra)).getText().toString());
        run.stop();
    }
}
