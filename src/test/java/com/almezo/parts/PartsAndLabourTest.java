package com.almezo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.almezo.AppRun;
import com.almezo.app.Almezo;
import com.almezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dispatch.Recorded;

/** A part found by the server search is added with its quantity, tax and total, and counts in the job's total cost. */
@RunWith(RobolectricTestRunner.class)
public class PartsAndLabourTest {

    @Test
    public void partFoundBySearchIsAddedToTheJob() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Accept, En route, Start: parts can be added to a started job.
        for (int status : new int[] {0, 2, 3}) {
            AppRun.menu(run.openJob("Harbour View"), status);
        }
        Activity items = AppRun.menu(run.openJob("Harbour View"), 15);
        Activity groups = AppRun.menu(items, 0);

        shadowOf(groups).clickMenuItem(1);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.dialogTextEntry)).setText("valve");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Recorded asked = run.awaitMessage("SearchResourceGroup", 60000);
        assertTrue(asked.body, asked.body.contains("<SearchStr>valve</SearchStr>"));
        // The local match, then the server's answer appended to the list.
        TableLayout found = (TableLayout) groups.findViewById(R.id.PartsLaborGroupsTable);
        AppRun.waitFor(() -> found.getChildCount() == 2, 60000);
        assertEquals("P300 Pressure valve\nP300 Pressure valve\n", AppRun.texts(found));

        // With the answer in, a later resource table download is stored, not taken for a search result
        // (checked at the end: the app polls once a minute).
        run.server.queue(AppRun.DEVICE, "System", "ResourceTableDownload", "<MessageBody><Version>2024-03-02 08:00:00</Version>"
                + "<Overwrite>false</Overwrite><Save>true</Save><Resources><Resource><ID>P400</ID><Description>Float switch</Description>"
                + "<OrderIndex>4</OrderIndex><ResourceGroupID>RG-PARTS</ResourceGroupID><ChargeoutRate>1500</ChargeoutRate>"
                + "<TaxRate>1500</TaxRate></Resource></Resources></MessageBody>");

        AppRun.clickRow(groups, 0);
        Activity part = AppRun.next(groups);
        assertEquals("58.00", text(part, R.id.PartCostPerText));
        assertEquals("15.00", text(part, R.id.PartDetailTaxRate));
        // A quantity typed with a decimal comma counts: 1.5 x 58.00 plus 15% tax.
        EditText quantity = part.findViewById(R.id.PartDetailQuantityEditText);
        String typed = quantity.getText().toString();
        quantity.setText("1,5");
        assertEquals("100.05", text(part, R.id.PartDetailTotalAmount));
        quantity.setText(typed);
        part.findViewById(R.id.PartDetailButtonAddQuantity).performClick();
        assertEquals("2.00", text(part, R.id.PartDetailQuantityEditText));
        assertEquals("17.40", text(part, R.id.PartDetailTaxTotal));
        assertEquals("133.40", text(part, R.id.PartDetailTotalAmount));
        shadowOf(part).clickMenuItem(0);
        assertTrue(part.isFinishing());
        // Back from the result's details, the search's rows stay, now with the job's quantity.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(groups);
        String results = "P300 Pressure valve\nQuantity: 2.00\nP300 Pressure valve\nQuantity: 2.00\n";
        assertEquals(results, AppRun.texts(found));

        items = AppRun.menu(run.openJob("Harbour View"), 15);
        assertEquals("P300 Pressure valve\nQuantity: 2.00\n", AppRun.texts(items.findViewById(R.id.PartsLaborItemsTable)));
        Activity total = AppRun.menu(items, 1);
        assertEquals("116.00", text(total, R.id.TotalPartsSubAmount));
        assertEquals("17.40", text(total, R.id.TotalPartsTaxTotal));
        assertEquals("133.40", text(total, R.id.TotalPartsTotalCostText));
        AppRun.waitFor(() -> DatabaseUtils.queryNumEntries(Almezo.getDb(), "ResourceTable", "resourceID = 'P400'") == 1, 75000);
        assertEquals(results, AppRun.texts(found));
        run.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
