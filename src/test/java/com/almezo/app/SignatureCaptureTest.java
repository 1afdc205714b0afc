/*
 * Draws a stroke on the signature pad of job J1001 with synthetic touch events, submits it, and
 * checks that the Attachment run.server records decodes to an image with ink on the stroke and
 * white elsewhere. Native graphics mode is set so the drawing renders into pixels that can be
 * sampled. After sending, Edit Job Information lists the signature as Complete and its row starts
 * nothing.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.almezo.AppRun;
import com.almezo.app.jobs.MoreJobDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dispatch.Recorded;

import java.security.MessageDigest;
import java.util.HexFormat;

/** A signature drawn on the pad goes to the server as an Attachment of the job, which then counts as signed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureTest {

    @Test
    public void drawnSignatureIsSentAsJobAttachment() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        MoreJobDetails details = run.openJob("Harbour View");
        Activity list = AppRun.menu(details, 10);
        AppRun.clickRow(list, 1);                       // row 0 is the header, then SIGNATURE CAPTURE
        Activity capture = AppRun.next(list);
        assertTrue(capture instanceof SignatureCapture);

        View pad = ((ViewGroup) capture.findViewById(R.id.SignaturePad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at (20,20), move to (120,60), up at (200,30), 10 ms apart, all sharing downTime t.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 30, 0));
        capture.findViewById(R.id.SignatureSubmit).performClick();
        assertTrue(capture.isFinishing());

        Recorded sent = run.awaitMessage("Attachment", 60000);
        assertTrue(sent.body, sent.body.contains("<AttachmentType>Signature</AttachmentType><AttachToType>Job</AttachToType>"
                + "<AttachToID>J1001</AttachToID>"));
        byte[] jpeg = Base64.decode(element(sent.body, "FileData"), Base64.DEFAULT);
        assertEquals(element(sent.body, "FileSize"), "" + jpeg.length);
        assertEquals(element(sent.body, "MD5"), HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(jpeg)));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // (70,40) is halfway along the segment from (20,20) to (120,60): x is 20+0.5*100=70 and y
        // is 20+0.5*40=40.
        assertTrue(Color.red(image.getPixel(70, 40)) < 128);     // on the stroke from (20,20) to (120,60)
        assertTrue(Color.red(image.getPixel(250, 250)) > 200);   // paper

        // The job now counts as signed: Edit Job Information shows it and won't capture again.
        list = AppRun.menu(details, 10);
        assertTrue(AppRun.texts(list.findViewById(R.id.EditableJobInformationTable)).contains("SIGNATURE CAPTURE\nComplete"));
        AppRun.clickRow(list, 1);
        // Null means no activity was started from the signed row.
        assertNull(AppRun.next(list));
        run.stop();
    }

    /**
     * Text between the first opening and closing tags of name; a missing tag makes substring
     * throw.
     */
    private static String element(String xml, String name) {
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }
}
