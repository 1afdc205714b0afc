/*
 * Takes one photo with the device camera for the current job, shows it on screen and, after the
 * user adds a short description, queues it as one or more base64 attachment messages. onCreate
 * works out the photo number from stored job attribute values and creates a temporary .jpg in the
 * external cache. Once layout has measured the image view, it launches the camera with that file
 * as its output. onActivityResult checks that the file was written, and onResume decodes it into
 * the static bitmap, scaled to the view and turned by its EXIF orientation. The submit button
 * opens a description dialog whose positive button runs submitPhoto and finishes; submitPhoto
 * compresses the bitmap, splits the encoded data when it exceeds the configured message size, asks
 * the background service for a location update and writes the new photo counts back to the
 * database.
 */
package com.almezo.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobAttribute;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.util.AlmezoMD5;
import com.almezo.util.Log;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ConfigTableObject;
import com.almezo.services.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoCapture extends ActionBarActivity {
	
	/**
	 * Request code passed to startActivityForResult; onActivityResult only treats a result as a
	 * captured photo when it carries this code and RESULT_OK.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 42;
	/**
	 * Maximum number of characters the description field accepts, enforced by a LengthFilter in
	 * showPrompt.
	 */
	private static final int INPUTCHAR_LIMIT = 42;
	private ImageView mImage;

	/**
	 * Static, so rotateBitmap (also static) can read it and it outlives a single activity
	 * instance; onResume replaces it, retake and a cancelled capture null it, and onDestroy
	 * recycles it only when finishing.
	 */
	private static Bitmap mBitmap;
	/**
	 * Measured size of the image view, 0 until a layout pass or a restored state fills it in;
	 * onResume will not decode while either is 0.
	 */
	private int imgViewHeight = 0;
	private int imgViewWidth = 0;
	/**
	 * persistAlert is true while the description dialog is open, so a recreation can reopen it;
	 * cameraIsLaunched stops the first-layout listener from launching the camera again;
	 * cameraCancelled stops onResume from decoding after the camera was backed out of.
	 */
	private boolean persistAlert = false, cameraIsLaunched = false, cameraCancelled = false;
	private AlertDialog alertDialog;
	/**
	 * File the camera writes into and onResume decodes from; normally it points at mTmpFile.
	 */
	private Uri imageUri = null; 
	private File mTmpFile = null;
	/**
	 * Created anew by each showPrompt call and null before the first one; submitPhoto and
	 * onSaveInstanceState read its text.
	 */
	EditText userInput= null;
	private Button submit, retake;
	
	private Bundle intentBundle;
	private JobAttribute jobAttribute;
	private int photoNum;
	
	/**
	 * Log tag used by resetTempImageAndPath and testViewBounds.
	 */
	static final String tag = "photo capture tag";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photocapture);
		
		//Interogate calling intent, save the "InternalID" of the jobAttribute that will be submitted when an image is taken 
		this.intentBundle = this.getIntent().getExtras();
		// The caller must start this activity with extras holding InternalID; getLong returns 0
		// when the key is absent.
		long attribKey = intentBundle.getLong("InternalID");
		
		Job currentJob = SharedInstance.getCurrentJob();
		// Counted under the id that submitPhoto stores the count under: the external id when present.
		String jobID = currentJob.getAttributeKey();
		
		//Create a new jobAttribute that allows the value for this picture to be saved
		this.jobAttribute = new JobAttribute(attribKey);
		//Pick the right number for the description and save it in the jobAttribute
		int photoNum = 1;
		//Create the cursor to search the dB for a previously store result for photo count
		DatabaseAssistant da = new DatabaseAssistant();
		// Rows for this job and attribute name are sorted by value descending so the first row
		// holds the last number used; with no row photoNum stays 1, and a stored "3" gives
		// photoNum 4.
		Cursor query = da.query("JobAttributeValues", null, "jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeName == " + DatabaseUtils.sqlEscapeString(this.jobAttribute.getName()), null, "attributeValue DESC");
		
		if(query.getCount() > 0){
			if(query.moveToFirst()){
				photoNum = Integer.parseInt(query.getString(query.getColumnIndex("attributeValue"))) + 1;
			}
		}
		
		query.close();
		
		// Kept as a string in jobAttribute; submitPhoto writes this value to the database and
		// parses it back as the photo number.
		this.jobAttribute.setValue("" + photoNum);
		
		// Set up the image view
		this.mImage = (ImageView)findViewById(R.id.camera_image);
		
		// Set up the action button bar
		this.submit = (Button)findViewById(R.id.photo_submit);
		// A null transformation method shows the button text exactly as set instead of in the
		// button's default all-caps form.
		this.submit.setTransformationMethod(null);
		this.submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPrompt();
			}
		});

		this.retake = (Button)findViewById(R.id.photo_retake);
		this.retake.setTransformationMethod(null);
		this.retake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			// Order matters: the cache is cleared before a new temp file is made, since clearing
			// afterwards would delete the file the camera is about to write. cameraCancelled is
			// reset so the next onResume decodes the new shot.
			clearPhotoCache();
			resetTempImageAndPath();
			mImage.setImageBitmap(null);
				cameraCancelled = false;
				if(mBitmap != null){
					mBitmap = null;
				}
				dispatchTakePictureIntent();
			}
		});
		
		// Test for saved state
		if (savedInstanceState != null){
			// we have saved state, so restore the image path and view dimensions
			if(savedInstanceState.getString("sImagePath") != null && !savedInstanceState.getString("sImagePath").equals("")){
				// Restoring the saved path and measured size lets onResume decode and show the
				// photo straight away, before the new layout has been measured.
				this.imageUri = Uri.fromFile(new File(savedInstanceState.getString("sImagePath")));
				this.imgViewWidth = savedInstanceState.getInt("width");
				this.imgViewHeight = savedInstanceState.getInt("height");
				this.cameraCancelled = savedInstanceState.getBoolean("cameraCancelled");
				
				// showPrompt must run first because it creates userInput; setText on it would fail
				// if the order were swapped.
				if(savedInstanceState.getBoolean("showAlert") == true){
					showPrompt();
					userInput.setText(savedInstanceState.getString("userInputText"));
				}
				// Restores the hidden state of the submit button when no usable photo was taken
				// before recreation.
				if(savedInstanceState.getBoolean("submitEnabled") == false){
					resetActionButtons(false);
				}

				// After a rotation the view has a new size, so it is measured again on the first
				// layout pass; the listener removes itself so it runs only once, and it does not
				// relaunch the camera.
				final ViewTreeObserver viewTree = this.mImage.getViewTreeObserver();
				ViewTreeObserver.OnGlobalLayoutListener watchViewLayout = new ViewTreeObserver.OnGlobalLayoutListener() {		
					public void onGlobalLayout() {
						imgViewHeight = mImage.getMeasuredHeight();
						imgViewWidth = mImage.getMeasuredWidth();

						if(viewTree.isAlive()){
							viewTree.removeGlobalOnLayoutListener(this);
						}
					}
				};
				viewTree.addOnGlobalLayoutListener(watchViewLayout);
			}
		}
		else{
			// On a fresh start the camera is launched from the first layout pass, once the view
			// size is known; the cameraIsLaunched check keeps later passes from launching it
			// again.
			final ViewTreeObserver viewTree = this.mImage.getViewTreeObserver();
			ViewTreeObserver.OnGlobalLayoutListener watchViewLayout = new ViewTreeObserver.OnGlobalLayoutListener() {		
				public void onGlobalLayout() {
					if(!cameraIsLaunched){
						imgViewHeight = mImage.getMeasuredHeight();
						imgViewWidth = mImage.getMeasuredWidth();
		
						if(viewTree.isAlive()){
							viewTree.removeGlobalOnLayoutListener(this);
						}
						dispatchTakePictureIntent();
					}
				}
			};
			viewTree.addOnGlobalLayoutListener(watchViewLayout);
			// Stale .jpg files are removed before a new temp file is created, so only the file for
			// this capture remains in the cache.
			clearPhotoCache();
			if(this.mTmpFile == null){
				resetTempImageAndPath();
			}else{
				this.imageUri = Uri.fromFile(this.mTmpFile);
			}
			// Lets the screen follow the user's rotation preference while this activity is shown.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Decoding needs a path and a measured view, and is skipped after a cancelled capture so
		// an empty or stale file is not shown.
		if(!this.cameraCancelled && this.imageUri != null && this.imgViewHeight > 0 && this.imgViewWidth > 0){
			//Get the dimensions of the View. This uses the global layout listener added in onCreate()
			try{
				//Use a sampled method to decode the saved bitmap (in the file)
				mBitmap = decodeSampledBitmapFromFile(this.imageUri.getPath().toString(), this.imgViewWidth, this.imgViewHeight);
				mBitmap = rotateBitmap(this.imageUri.getPath().toString());
				this.mImage.setImageBitmap(mBitmap);
			} catch (OutOfMemoryError e) {  
			    e.printStackTrace();
			}
		
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState){
		// These keys are the ones onCreate reads back; the path, measured size, cancel flag and
		// submit state let a recreated activity rebuild the screen without relaunching the camera.
		savedInstanceState.putString("sImagePath", this.imageUri.getPath().toString());
		savedInstanceState.putInt("width", this.imgViewWidth);
		savedInstanceState.putInt("height", this.imgViewHeight);
		savedInstanceState.putBoolean("cameraCancelled", this.cameraCancelled);
		savedInstanceState.putBoolean("submitEnabled", this.submit.isEnabled());

		// An open dialog is dismissed here; showAlert makes onCreate open a new one and refill the
		// typed text.
		if (persistAlert) {
			alertDialog.dismiss();
			
			//Save the dialog state if it is still open
			savedInstanceState.putBoolean("showAlert", true);
			if(userInput.getText() != null && !userInput.getText().equals("")){
				savedInstanceState.putString("userInputText", userInput.getText().toString());
			}
		}
		else{
			savedInstanceState.putBoolean("showAlert", false);
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
	    /* Null out everything if the activity is finishing */

	    if (isFinishing()) {
	        clearPhotoCache();
	        if(this.mBitmap != null){
		        this.mBitmap.recycle();
		        this.mBitmap = null;
	        }
	        if(this.imageUri != null){
	        	this.imageUri = null;
	        }
	        if(this.mImage != null){
	        	this.mImage = null;
	        }
	    }

	    super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			
			// A successful capture makes submit usable again if an earlier cancel or restore had
			// hidden it.
			if(this.submit.isEnabled()==false){
				resetActionButtons(true);
			}
			
			//Do some file size checking code here:
			File rawimage = new File(this.imageUri.getPath());
			
			if(rawimage != null){
				Double rawsize = (double)rawimage.length();
			    Double toKb = rawsize/1024;
			    
			    // File.length() is 0 for an empty or absent file, so 0 KB means the camera wrote
			    // nothing; the cache is cleared and a fresh temp file is prepared for a retake.
			    if(toKb <=0){//image has failed to write if there is no data
			    	clearPhotoCache();
			    	resetTempImageAndPath();
			    }
			}
		}
		else{
			// The flag stops onResume from decoding, and the displayed photo is cleared.
			this.cameraCancelled = true;
			if(this.mBitmap != null){
				this.mBitmap = null;
			}
			
			this.mImage.setImageBitmap(null);
			
			//Double check that an image has not come into this!
			File rawimage = new File(this.imageUri.getPath());
			Double rawsize;
			Double toKb;
			if(rawimage != null){
				rawsize = (double)rawimage.length();
			    toKb = rawsize/1024;
			    
			    // Submit is hidden only when the file is empty; if a photo is already in the file,
			    // the buttons stay as they were.
			    if(toKb <=0){//image has failed to write if there is no data
			    	resetActionButtons(false);
			    	clearPhotoCache();
			    }
			}
		}
		
	}
	
	//Launches the camera, which writes the new image to imageUri
	private void dispatchTakePictureIntent(){
		// Set before launching so the first-layout listener in onCreate does not launch the camera
		// a second time.
		this.cameraIsLaunched = true;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		
		if (this.imageUri == null){
			this.imageUri = Uri.fromFile(this.mTmpFile);
			
		}
		// With EXTRA_OUTPUT the camera writes the full image to this file, so onActivityResult
		// reads the file and ignores the returned intent data.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
		startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	}
	
	//Opens a pop up that asks the user for a description of the image
	private void showPrompt(){
		// A new EditText is made on each call, so the text restored in onCreate must be set after
		// this runs.
		this.userInput = new EditText(this);
		this.userInput.setMinLines(2);
		InputFilter dataLimiter = new InputFilter.LengthFilter(INPUTCHAR_LIMIT);
		this.userInput.setFilters(new InputFilter[]{dataLimiter});		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Picture Description")
		.setView(this.userInput)
		.setPositiveButton(R.string.signature_submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// submitPhoto works from the in-memory bitmap, so the cached file can be deleted
				// right after it; the activity then returns RESULT_OK with status done.
				submitPhoto();
					clearPhotoCache();

				//Return to the appropriate list
				Bundle b = new Bundle();
				b.putString("status", "done");
				Intent intent = new Intent();
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
		})
		.setNegativeButton(R.string.signature_cancel, new DialogInterface.OnClickListener() { //Cancel
			public void onClick(DialogInterface dialog, int id) {
				// The cancel button closes the dialog and clears the flag so onSaveInstanceState
				// will not reopen it.
				PhotoCapture.this.persistAlert = false;
			}
		});
		
		this.alertDialog = builder.create();
		// Set before show so a recreation while the dialog is open saves showAlert as true.
		this.persistAlert = true;
		this.alertDialog.show();
	}
	
	//Decodes the file into a bitmap sampled down to roughly fit reqWidth and reqHeight.
	private static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight){
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

		// First pass reads only the image bounds into outWidth and outHeight without allocating
		// pixels.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

		//Calculate the ratios of imageheight/reqHeight and imageWidth/reqWidth
		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight/(float)reqHeight);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth/(float)reqWidth);

		//Determine the sample size by taking the largest ratio
		if (heightRatio > 1 || widthRatio >1){
			if(heightRatio > widthRatio){
				bmpFactoryOptions.inSampleSize = heightRatio;
			}
			else{
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		//Generate the scaled bitmap
		bmpFactoryOptions.inJustDecodeBounds = false;

		// Second pass decodes the pixels at the chosen sample size.
		return BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
	}
	
	/**
	 * Returns a new bitmap made from the static mBitmap turned by the EXIF orientation stored in
	 * the file at pathToFile; it returns null when mBitmap is null or the EXIF data cannot be
	 * read.
	 */
	private static Bitmap rotateBitmap(String pathToFile){
		Bitmap retMap;
		if(mBitmap != null){
			Bitmap localMap = Bitmap.createBitmap(mBitmap);
			int orientation = 1;
			try{
				ExifInterface exif = new ExifInterface(pathToFile);
				String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing orientation tag counts as normal, which leaves the rotation angle at
				// 0.
				orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;

				int rotationAngle = 0;
				// Only the three plain rotations are handled; every other orientation value,
				// including mirrored ones, gives an angle of 0.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

				Matrix matrix = new Matrix();
				// The rotation is about the bitmap's centre; createBitmap then fits the output to
				// the rotated bounds, so a 600x800 bitmap tagged ROTATE_90 comes back as 800x600.
				matrix.setRotate(rotationAngle, (float)mBitmap.getWidth() / 2, (float)mBitmap.getHeight() / 2);
				retMap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
				return retMap;
			}
			catch(IOException e){
				e.printStackTrace();
				return null;
			}
		}
		return null;	}
	
	//Removes all of the .jpg files in the app's external cache
	private void clearPhotoCache(){
		// Deletes every file in the external cache whose name contains ".jpg", including the
		// current temp file, so callers must create a new one before the next capture.
		File cacheDir = getExternalCacheDir();
		File[] files = cacheDir.listFiles();
		if(files.length > 0){
			for(File f : files){
				if(f.getName().contains(".jpg")){
					f.delete();
				}
			}
		}
		
	}
	/**
	 * Creates a new empty, uniquely named .jpg in the external cache and points both mTmpFile and
	 * imageUri at it; if creation fails, mTmpFile keeps its previous value.
	 */
	public void resetTempImageAndPath(){
		try{
			Uri nu = Uri.fromFile(File.createTempFile("Tempfile", ".jpg", getExternalCacheDir()));
			this.mTmpFile = new File(nu.getPath());
			
		}catch (IOException e){
			Log.e(tag, "Temp File not created");
			e.printStackTrace();
		}
		this.imageUri = Uri.fromFile(this.mTmpFile);
		
	}
	
	//true = enabled, false = disabled
	private void resetActionButtons(boolean enabled){
		// GONE, not INVISIBLE, removes the disabled submit button from the layout entirely.
		if(enabled){
			this.submit.setEnabled(true);
			this.submit.setVisibility(View.VISIBLE);

		}else{   
			this.submit.setEnabled(false);
			this.submit.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back skips submission: the cache is cleared and the caller gets RESULT_CANCELED with the
		// same status extra as a submit.
		clearPhotoCache();
		//return to the appropriate activity
		Bundle b = new Bundle();
		b.putString("status", "done");
		Intent intent = new Intent();
		intent.putExtras(b);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private void submitPhoto() {
		
		// Nothing is saved or sent unless a bitmap has been decoded into mBitmap.
		if (this.mBitmap != null){
			Job currentJob = SharedInstance.getCurrentJob();	
			ConfigTableObject config = SharedInstance.getConfig();
			
			
			//Determine the attribute string that tells how many photos and signatures have been submitted
			int signatureCount = 0, photoCount = 0;
			// Reads the stored signature count from the first matching row; with no row it stays
			// 0.
			String sql = "SELECT * FROM AttributeValueTable WHERE typeID == 'signature'";
			Cursor sc = new Cursor(Almezo.getDb().rawQuery(sql,null));			
			String jobID = currentJob.getAttributeKey();
			
			this.photoNum = 1;
			//Check for previous photo submitted, add one to the previous photo number to get the new photoNum
			if(!"EService".equals("EService")){
				sql = "SELECT * FROM JobAttributesTable WHERE jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeID == 'photo'";
				Cursor photoCursor = new Cursor(Almezo.getDb().rawQuery(sql,null));
				if(photoCursor.getCount() > 0){
					photoCursor.moveToFirst();
					this.photoNum = Integer.parseInt(photoCursor.getString(photoCursor.getColumnIndex("attributeValue"))) + 1;
				}
			}
			else{
				//Find any attribute associated with photo
				//Determine if attribute is set by searching DB
				DatabaseAssistant da = new DatabaseAssistant();
				Cursor query = da.query("JobAttributeValues", null, "jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeName == 'photo'", null, "attributeValue DESC");
				
				//Set up to make insert or update call
				ContentValues cv = new ContentValues();
				cv.put("jobID", jobID);
				cv.put("attributeName", jobAttribute.getName());
				cv.put("attributeValue", this.jobAttribute.getValue() + "");
				
				if(query.getCount() > 0){
					query.close();
					da.updateRow("JobAttributeValues", "jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeName == " + DatabaseUtils.sqlEscapeString(this.jobAttribute.getName()), cv);
				}
				else{
					query.close();
					da.insertNewRow("JobAttributeValues", cv);
				}
				try {
					// The photo number is read back from jobAttribute; if it cannot be parsed it
					// stays 1.
					this.photoNum = Integer.parseInt(this.jobAttribute.getValue());
				} catch (Exception e) {
					//keep the default of 1
				}
			}
			
			if(sc.getCount() > 0){
				sc.moveToFirst();
				signatureCount = signatureCount + Integer.parseInt(sc.getString(sc.getColumnIndex("typeValue")));
			}
			
			String t = "SELECT * FROM AttributeValueTable WHERE typeID == 'photo'";
			Cursor sc1 = new Cursor(Almezo.getDb().rawQuery(t,null));
			if(sc1.getCount() > 0){
				sc1.moveToFirst();
				photoCount = photoCount + Integer.parseInt(sc1.getString(sc1.getColumnIndex("typeValue")));
			}
			
			// Adds one for the photo being sent now.
			photoCount = photoCount+1;
			
			int totalAttachmentNum = signatureCount + photoCount;
			sc1.close();
			
			//Set the maximum message size
			int maxMsgSize = config.getMaxMsgSize() - 2000;
			
			//Compress the bitmap to JPEG and convert the bytes to a BASE64 string
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The JPEG is made at quality 50 from the decoded, scaled and rotated bitmap, not from
			// the camera's original file.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);  
			byte[] b = baos.toByteArray();
			
			String md5 = "";
			try {
				// The MD5 is taken over the compressed JPEG bytes and upper-cased; on any of the
				// caught exceptions it stays an empty string.
				md5 = AlmezoMD5.MD5FromBytes(b).toUpperCase();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			HashMap<String, String> fileContents = new HashMap<String, String>();			
			// fileName combines the attachment count and the job id. For example, with a stored
			// signature count of 2 and a photo count of 3, photoCount becomes 4 and the name is "6_"
			// followed by the job id.
			String msgNumber = "0", totalNumber = "1", fileName = "" + totalAttachmentNum + "_" + jobID, fileData = Base64.encodeToString(b, Base64.NO_WRAP),
					fileSize = "" + b.length, segmentSize = "" + b.length, segmentOffset = "" + 0, descrip = "photo" + this.photoNum;
			
			// A non-blank description is appended, so photo 4 described as "Front door" is named
			// "photo4-Front door.jpg".
			if(this.userInput.getText().toString() != null && !this.userInput.getText().toString().trim().equals("") ){
				descrip += "-" + this.userInput.getText().toString(); //Append the user's description
			} 
			
			descrip += ".jpg";
			
			// By default the photo is attached to an external reference built from device id and
			// job id; a caller that passed from "job" gets it attached to the job with a readable
			// identifier.
			String attachToId = SharedInstance.getDeviceID() + "," + jobID;
			String attachToType = "EXT_REF";
			String identifier = fileName;
			
			if(this.intentBundle != null){
				if(this.intentBundle.getString("from") != null){
					if(this.intentBundle.getString("from").equals("job")){
						attachToType = "Job";
						identifier = "Photo " + this.photoNum + " for Job " + jobID;
						attachToId = jobID;
					}
				}
			}
			
			if(maxMsgSize > 0){
				if(fileData.length() > maxMsgSize){
					//Split into multiple messages
					String s = "" + fileData; //this should be the BASE64 string
					// Cuts fileData into maxMsgSize-character pieces; for 25000 characters and a
					// size of 10000, the loop takes 0-10000 and 10000-20000, and the last 5000
					// characters are added after it, giving three segments.
					int counter = fileData.length(), index = 0;
					ArrayList<String> keeper = new ArrayList<String>();
					String snippet;
					
	                while (counter > maxMsgSize) {  
	                    snippet = fileData.substring(index, index + maxMsgSize);
	                    counter = fileData.length() - (index + maxMsgSize);
	                    index += maxMsgSize;

	                    //Store in a var
	                    keeper.add(snippet);
	                }

	                //add last segment
					snippet = fileData.substring(index, index + counter);
					keeper.add(snippet);
					int msgCounter = 0;
					int rollingOffset = 0;
					
	                for(String str: keeper){
	                	
	            		fileContents.put("jobID", jobID);
	            		fileContents.put("fileSize", fileSize);
	            		fileContents.put("description", descrip);
	            		fileContents.put("msgNumber", "" + msgCounter);
	            		fileContents.put("totalNumber", "" + keeper.size());
	            		fileContents.put("segmentOffset", rollingOffset+"");
	            		// segmentSize is the byte count of the decoded piece, and rollingOffset
	            		// adds these up, so each segmentOffset is a byte position in the JPEG;
	            		// with 10000-character pieces that decode to 7500 bytes, offsets run 0,
	            		// 7500, 15000.
	            		fileContents.put("segmentSize", "" + Base64.decode(str, Base64.NO_PADDING | Base64.NO_WRAP).length);
	            		fileContents.put("fileData", str);
	            		fileContents.put("fileName", fileName);
	            		// Only the segment at the last index of keeper is marked true.
	            		fileContents.put("lastSegment", (msgCounter == keeper.size()-1)?"true":"false");
	            		fileContents.put("MD5", md5);
	            		fileContents.put("attachmentType", "Photo");
	            		fileContents.put("attachToId", attachToId);
	            		fileContents.put("attachToType", attachToType);
	            		fileContents.put("identifier", identifier);
	            		
	            		msgCounter++;
	            		rollingOffset += Base64.decode(str, Base64.NO_PADDING | Base64.NO_WRAP).length;
	            		
	                	// The same map is refilled for each segment and cleared after that segment
	                	// is queued.
	                	MessageGenerator.addToMessageQueue(MessageGenerator.generateAttachmentRequestWithFileData(fileContents,true));
	            		fileContents.clear();
	                }
				}
				else{
					
            		// A file that fits in one message goes out as message 0 of 1, with offset 0,
            		// the full byte length and lastSegment true.
            		fileContents.put("jobID", jobID);
            		fileContents.put("fileSize", fileSize);
            		fileContents.put("description", descrip);
            		fileContents.put("msgNumber", msgNumber);
            		fileContents.put("totalNumber", totalNumber);
            		fileContents.put("segmentOffset", segmentOffset);
            		fileContents.put("segmentSize", segmentSize);
            		fileContents.put("fileData", fileData);
            		fileContents.put("fileName", fileName);
            		fileContents.put("lastSegment", "true");
            		fileContents.put("MD5", md5);
            		fileContents.put("attachmentType", "Photo");
            		fileContents.put("attachToId", attachToId);
            		fileContents.put("attachToType", attachToType);
            		fileContents.put("identifier", identifier);

            		MessageGenerator.addToMessageQueue(MessageGenerator.generateAttachmentRequestWithFileData(fileContents, false));
				}
				
				//Add the LBS message
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
				Bundle bun = new Bundle();
				bun.putString("LBSType", "LBSUpdateAttachment");

				String deviceID = SharedInstance.getDeviceID();
				String triggerID = "";
				triggerID += deviceID;
				triggerID += ","+jobID;
				// With device "D1", job "J9" and file name "6_J9", the trigger id is
				// "D1,J9,6_J9D1".
				triggerID += ","+fileName+deviceID;
				bun.putString("TriggerID", triggerID);
				msg.setData(bun);
				Almezo.serviceConnect.sendMessage(msg);
				
				//Update the appropriate table with the HashMap counts
				ArrayList<String> queryArray = new ArrayList<String>();

				if(!"EService".equals("EService")){
					//Process all transactions at once
					String query = "UPDATE AttributeValueTable SET typeValue = '" + photoCount + "' WHERE typeID == 'photo'";
					queryArray.add(query);
					
					query = "UPDATE JobAttributesTable SET attributeValue = '" + this.photoNum + "' WHERE jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeID == 'photo'";
					queryArray.add(query);
				}
				else{
					String query = "UPDATE AttributeValueTable SET typeValue = '" + photoCount + "' WHERE typeID == 'photo'";
					queryArray.add(query);
					
					query = "UPDATE JobAttributesTable SET attributeValue = '" + this.photoNum + "' WHERE jobID == " + DatabaseUtils.sqlEscapeString(jobID) + " AND attributeID == 'photo'";
					queryArray.add(query);
					
				}
				
				DatabaseManager dbm = new DatabaseManager();
				dbm.processTransactions(queryArray);
			}
			
			//Report the captured photo to the system rules
			Almezo.systemActionPerformed("PhotoCaptured");
		}
	}
	
	/**
	 * Logs an orientation label and the image view's current width and height, prefixed with
	 * methodName.
	 */
	private void testViewBounds(String methodName){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int x = size.x;
		int y = size.y;
		
		
		
		int ort = this.getResources().getConfiguration().orientation;
		String ot = "UNKNOWN";
		switch(ort){
		case(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) : ot = "UNSPECIFIED";break;
		case(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) : ot = "LANDS";break;
		case(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) : ot = "PORT";break;
		case(ActivityInfo.SCREEN_ORIENTATION_USER) : ot = "USER";break;
		case(ActivityInfo.SCREEN_ORIENTATION_BEHIND) : ot = "BEHIND";break;
		case(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) : ot = "NOSENSOR";break;
		case(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) : ot = "SENS_LANDS";break;
		case(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) : ot = "SENS_PORT";break;
		case(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) : ot = "REV_LANDS";break;
		case(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) : ot = "REV_PORT";break;
		case(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) : ot = "FULLSENSOR";break;
		case(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) : ot = "USER_LANDS";break;
		case(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) : ot = "USER_PORT";break;
		case(ActivityInfo.SCREEN_ORIENTATION_FULL_USER) : ot = "FULL_USER";break;
		case(ActivityInfo.SCREEN_ORIENTATION_LOCKED) : ot = "LOCKED";break;
		}

		int width = this.mImage.getWidth();
		int height = this.mImage.getHeight();
		Log.v(tag, methodName +"-"+ot+" mImage W: "+width+" and H: "+height);


	}
}
