package com.almezo.app.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.interfaces.SignatureReceiver;
import com.almezo.objects.UserContext;
import com.almezo.util.AlmezoMD5;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Signature pad held by SignatureCapture's layout. Submit hands the drawn signature to the host
 * activity (a SignatureReceiver); Cancel hands on a bundle with status "cancel".
 */
public class SignatureFragment extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    private SignaturePad pad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.signature_fragment, container, false);

        // The pad fills the frame, so its onSizeChanged receives the frame's size and its bitmap
        // matches it.
        pad = new SignaturePad(getActivity());
        ((FrameLayout) view.findViewById(R.id.SignaturePad)).addView(pad,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The host activity must implement SignatureReceiver. Otherwise both buttons throw
        // ClassCastException.
        view.findViewById(R.id.SignatureSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle info = new Bundle();
                info.putString("status", "done");
                // Nothing drawn gives a null signature, which SignatureCapture ignores.
                ((SignatureReceiver) getActivity()).receiveSignature(pad.getSignature(), info);
            }
        });

        view.findViewById(R.id.SignatureCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle info = new Bundle();
                info.putString("status", "cancel");
                ((SignatureReceiver) getActivity()).receiveSignature(null, info);
            }
        });

        return view;
    }

    /**
     * Sends the signature as a JPEG attachment, split into segments the way PhotoCapture sends a
     * photo. info holds jobID, attachToId, attachToType, descrip, fileName, identifier and
     * triggerID.
     */
    public static void submitSignature(Bitmap signature, Bundle info, UserContext uc) {

        String jobID = info.getString("jobID");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 50 of 100. JPEG keeps no alpha, which is why the pad paints a white background
        // first.
        signature.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        // Stays "" when hashing throws, and the messages then carry an empty MD5.
        String md5 = "";
        try {
            md5 = AlmezoMD5.MD5FromBytes(b).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // NO_WRAP adds no line breaks, so the text is exactly 4 characters for every 3 bytes (the
        // last group padded), and cutting on multiples of 4 is safe.
        String fileData = Base64.encodeToString(b, Base64.NO_WRAP);

        // Segments end on whole groups of 4 Base64 characters, so each one decodes by itself.
        int maxMsgSize = SharedInstance.getConfig().getMaxMsgSize() - 2000;
        // For example, a max size of 9003 leaves 7003, which is cut to 7000.
        maxMsgSize -= maxMsgSize % 4;
        // As with photos, nothing is sent when the configured size leaves no room for data.
        if (maxMsgSize <= 0) {
            return;
        }

        // Rounds up: 17000 characters with segments of 7000 gives 3. An empty encoding gives 0,
        // and nothing is queued.
        int total = (fileData.length() + maxMsgSize - 1) / maxMsgSize;
        int offset = 0;
        // One map serves every segment. Each pass puts every key again, so no value is left over
        // from the previous segment.
        HashMap<String, String> msgContents = new HashMap<String, String>();

        for (int i = 0; i < total; i++) {
            // Only the last segment can be shorter than maxMsgSize.
            String segment = fileData.substring(i * maxMsgSize, Math.min(fileData.length(), (i + 1) * maxMsgSize));
            // Sizes and offsets count decoded bytes, like fileSize.
            int segmentSize = Base64.decode(segment, Base64.NO_WRAP).length;

            msgContents.put("jobID", jobID);
            msgContents.put("fileSize", "" + b.length);
            msgContents.put("description", info.getString("descrip"));
            // Counts from 0, so the last segment is totalNumber - 1.
            msgContents.put("msgNumber", "" + i);
            msgContents.put("totalNumber", "" + total);
            msgContents.put("segmentOffset", "" + offset);
            msgContents.put("segmentSize", "" + segmentSize);
            msgContents.put("fileData", segment);
            msgContents.put("fileName", info.getString("fileName"));
            msgContents.put("lastSegment", (i == total - 1) ? "true" : "false");
            msgContents.put("MD5", md5);
            msgContents.put("attachmentType", "Signature");
            msgContents.put("attachToId", info.getString("attachToId"));
            msgContents.put("attachToType", info.getString("attachToType"));
            msgContents.put("identifier", info.getString("identifier"));

            // A file sent in one message carries no <Last> element.
            MessageGenerator.addToMessageQueue(
                    MessageGenerator.generateAttachmentRequestWithFileData(msgContents, total > 1, uc), uc);
            // Advanced after queuing, so each segment's offset is the sum of the sizes before it:
            // 0, 5250, 10500.
            offset += segmentSize;
        }

        // A job's signature is captured now: its 'signature' attribute value becomes "Complete",
        // which the job screens check before pre-sign-off and completion. They look it up by the
        // job's own id, which the attachment's jobID is not when the job has an external ID.
        if ("Job".equals(info.getString("attachToType"))) {
            // A current job must be set whenever attachToType is "Job".
            String ownID = SharedInstance.getCurrentJob().getId();
            ContentValues cv = new ContentValues();
            cv.put("jobID", ownID);
            cv.put("attributeName", "signature");
            cv.put("attributeValue", "Complete");
            // Update first and insert only when no row matched, so an existing signature row is
            // reused rather than duplicated.
            if (Almezo.getDb().update("JobAttributeValues", cv, "jobID = ? AND attributeName = 'signature'", new String[] { ownID }) == 0) {
                Almezo.getDb().insert("JobAttributeValues", null, cv);
            }
        }

        // Ask for a position to go with the attachment.
        Bundle bun = new Bundle();
        bun.putString("LBSType", "LBSUpdateAttachment");
        bun.putString("TriggerID", info.getString("triggerID"));
        Almezo.fireThread(ThreadIdentifier.GPSThread, GPSAction.REQUEST_LOCATION.intValue(), bun);

        Almezo.systemActionPerformed("SignatureCaptured");
    }

    /**
     * Draws the finger's strokes in black on a white bitmap the size of the view.
     */
    static class SignaturePad extends View {

        private final Paint paint = new Paint();
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * Set by the first touch that reaches the canvas; never cleared.
         */
        private boolean signed = false;
        private float lastX;
        private float lastY;

        SignaturePad(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Tools.convertDPToInt(context, 3));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Bitmap.createBitmap throws on a zero width or height, so a zero-sized layout pass
            // keeps the old bitmap.
            if (w > 0 && h > 0) {
                Bitmap old = bitmap;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                // Earlier strokes are copied at the top-left. Shrinking crops them; growing leaves
                // new white space.
                if (old != null) {
                    canvas.drawBitmap(old, 0, 0, null);
                }
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (bitmap != null) {
                c.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // A new stroke starts from its own point, so its first drawLine is a dot (round cap)
            // and does not join the end of the previous stroke.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = x;
                lastY = y;
            }
            // Touches before the first size change draw nothing and do not count as signing.
            if (canvas != null) {
                canvas.drawLine(lastX, lastY, x, y, paint);
                signed = true;
            }
            lastX = x;
            lastY = y;
            invalidate();
            // Returning true on ACTION_DOWN is what makes the view receive the moves and the lift
            // that follow.
            return true;
        }

        /**
         * The drawn signature, or null while nothing has been drawn.
         */
        Bitmap getSignature() {
            // Returns the live bitmap, so strokes drawn afterwards show up in it.
            return signed ? bitmap : null;
        }
    }
}
