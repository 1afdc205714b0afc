/*
 * Follows a photo from the job's Edit menu through PhotoCapture to the Attachment messages
 * run.server records. MediaScanner is registered under MediaStore.AUTHORITY, so the camera output
 * Uri PhotoCapture obtains is SCANNED, and its call() keeps the file path the test then writes a
 * JPEG to, as a camera would. noise() makes that JPEG hard to compress, so it must be split;
 * element() pulls tag contents out of each segment so the file can be rebuilt and checked by size,
 * MD5 and decoding.
 */
package com.almezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.almezo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import dispatch.Recorded;

/** A photo from the camera, with its description, goes to the server as Attachment segments of the job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // a phone's screen, on which the photo is kept large enough to need several segments
public class PhotoCaptureTest {

    @Test
    public void cameraPhotoIsSentInSegments() throws Exception {
        AppRun run = AppRun.start();
        run.logOnWithJobs();
        // Must be registered before PhotoCapture starts, since its call() is what sets
        // MediaScanner.path used for the file written below.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity list = AppRun.menu(run.openJob("Harbour View"), 10);
        AppRun.clickRow(list, 2);                       // header, SIGNATURE CAPTURE, PHOTO CAPTURE
        Intent started = shadowOf(list).getNextStartedActivity();
        // setup() takes the started intent through create, start and resume, so PhotoCapture
        // issues its camera request.
        ActivityController<PhotoCapture> controller = Robolectric.buildActivity(PhotoCapture.class, started).setup();
        PhotoCapture photo = controller.get();
        AppRun.idle();

        // The camera writes its picture where the app asked, and returns.
        IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaScanner.SCANNED, output);
        try (FileOutputStream out = new FileOutputStream(MediaScanner.path)) {
            // Random pixels at 1280x960, quality 95, compress poorly and give a file that needs
            // more than one segment.
            noise(1280, 960).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Pausing, delivering the result, then resuming follows the order in which a returning
        // camera would bring PhotoCapture back.
        controller.pause();
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        controller.resume();

        photo.findViewById(R.id.photo_submit).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The description box is found by walking the prompt's view tree for its first EditText.
        find(prompt.getWindow().getDecorView()).setText("Pump seal leaking");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(photo.isFinishing());

        // Sending is complete only when a segment with Last true is recorded; 150000 ms allow the
        // queue to drain.
        AppRun.waitFor(() -> run.server.recorded("Attachment").stream().anyMatch(r -> r.body.contains("<Last>true</Last>")), 150000);
        List<Recorded> segments = run.server.recorded("Attachment");
        assertTrue("segments: " + segments.size(), segments.size() > 1);
        StringBuilder data = new StringBuilder();
        // Every segment names the same job and description and carries its zero-based index and
        // the total: with three segments, MsgNumber runs 0, 1, 2 and TotalNumber is 3 in each.
        // FileData parts are joined in recorded order.
        for (int i = 0; i < segments.size(); i++) {
            String body = segments.get(i).body;
            assertTrue(body, body.contains("<AttachmentType>Photo</AttachmentType><AttachToType>Job</AttachToType><AttachToID>J1001</AttachToID>"
                    + "<Description>photo1-Pump seal leaking.jpg</Description>"));
            assertEquals("" + i, element(body, "MsgNumber"));
            assertEquals("" + segments.size(), element(body, "TotalNumber"));
            data.append(element(body, "FileData"));
        }
        byte[] jpeg = Base64.decode(data.toString(), Base64.DEFAULT);
        String first = segments.get(0).body;
        assertEquals(element(first, "FileSize"), "" + jpeg.length);
        // FileSize and MD5 are read from the first segment only and compared with the rebuilt
        // bytes, the digest as uppercase hex.
        assertEquals(element(first, "MD5"), HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(jpeg)));
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
        assertEquals(1, DatabaseUtils.queryNumEntries(Almezo.getDb(), "JobAttributeValues",
                "jobID = 'J1001' AND attributeName = 'photo' AND attributeValue = '1'"));
        run.stop();
    }

    /**
     * The platform's media store: since Android 11 a file:// camera output of an app targeting an older SDK is
     * scanned into it, and the camera gets the content Uri, which stands for the same file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * path is static and overwritten by each call, so only the last path handed to the
         * provider is kept.
         */
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
        static String path;

        /**
         * Every method name is answered alike: arg is taken as the file path and SCANNED is
         * returned under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        // Seed 7 makes the image identical on every run; each pixel is fully opaque with random
        // RGB.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Depth-first search that returns the first EditText met, or null if the tree has none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private static String element(String xml, String name) {
        // Returns the text between the first opening and first closing tag of name; +2 skips '<'
        // and '>'. For name MD5 and "<MD5>AB</MD5>", start is 0+3+2=5 and end 7, giving AB. A
        // missing tag makes substring throw.
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }
}
