package com.almezo.notes;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.VoiceNote;
import com.almezo.util.SharedInstance;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for recording, playing back and saving one voice note of at most 30 seconds. It moves
 * through STATE_IDLE, STATE_RECORDING, STATE_RECORD_STOPPED and STATE_PLAYING, and
 * setElementsForState is the only place that changes currentState.
 */
public class AddVoiceNote extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener
{   
	//Tag
	static final String tag="eService Add Voice Note";
	
	//Used to set the font size
	float fontSize = SharedInstance.getFontFloat();
	
	//Button Variables
	private RecordButton mRecordButton = null;
	private MediaRecorder mRecorder = null;
	private PlayButton mPlayButton = null;
	private MediaPlayer mPlayer = null;
	private Button saveButton = null;
	private TextView timeLeftText = null;
	private TextView instructionsText = null;
	private EditText nameFile = null;
	/**
	 * The path and name are static, so they outlive the activity instance. onDestroy, playback and
	 * the database row all build the file location as mFilePath + "/" + mFileName.
	 */
	private static String mFilePath = null;
	private static String mFileName = null; 
	
	//Time Variables for Countdown
	private static String remainingTime = null;
	/**
	 * Seconds left in the countdown. The timer tick lowers it once a second and stopRecording puts
	 * it back to 30. Keep it in step with setMaxDuration(30000).
	 */
	public static int secondsLeft=30;
	
	//Used to change current elements based on state
	static final int STATE_IDLE = 0;
	static final int STATE_RECORDING =1;
	static final int STATE_RECORD_STOPPED = 2;
	static final int STATE_PLAYING = 3;
	/**
	 * Static so that a new instance of the screen restores the visible buttons for the state the
	 * last one was in.
	 */
	private static int currentState = 0;
	/**
	 * Only saveVoiceNote sets this. While it is false, onDestroy deletes the recorded file.
	 */
	private boolean saveFile = false;
	
	//Countdown timer
	Timer timer = null;
	
	//Context
	private Context mainContext;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.notes_addvoicenote);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	//Set Context
    	mainContext = this;
		SharedInstance.setmContext(mainContext);
		
    	// Runs on the first resume of this instance only, so the button bar is added once.
    	if(mRecordButton == null)
    	{
    		this.setupElements();
    	}
    }
    
    //Runnable used to receive updates from the timer
    private Runnable updateTimeDisplay = new Runnable()
    {
        public void run() 
        {
        	// A tick that finds the count at zero resets it to 30 and stops recording. Example:
        	// starting at 30, the count reaches 0 on the tick about 30 seconds in, and the
        	// following tick stops recording.
        	if(secondsLeft>0)
        	{
        		//If recording has already stopped, stop the recorder and the timer
        		if(currentState == STATE_RECORD_STOPPED)
        		{
        			stopRecording();
        			// stopRecording has already cancelled the timer and may have set it to null here.
        			if(timer != null)
        			{
        				timer.cancel();
        			}
        		}
        		//Update the time remaining text
        		secondsLeft--;
        		remainingTime= "You have  " + secondsLeft + " seconds left.";
            	timeLeftText.setText(remainingTime);
        	}
        	else
        	{
        		//Reset Timer and stop recording
        		secondsLeft=30;
        		stopRecording();
        	}
        }
    };
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	//If the file was not saved delete it from folder
    	if(!saveFile)
    	{
    		// Points at the same location the recorder wrote to. If nothing was recorded,
    		// mFileName is still null and the name becomes "null".
    		File f = new File(mFilePath+"/"+mFileName);
    		if (f.exists())
    		{
    			f.delete();
    		}
    	}
    }
    
    
    //Creates all the elements on screen and sets their attribuets
    public void setupElements()
    {
    	//Sets the default text of the item name to the date and time
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	nameFile = (EditText)findViewById(R.id.AddNoteEditText);
    	Date date = new Date();
    	// Example: a date gives "05-Mar-2024 14:07:09", which formatNameForSave turns into
    	// "05-Mar-2024_14-07-09".
    	Format f=new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    	String now =f.format(date);
    	nameFile.setText(this.formatNameForSave(now));
    	
    	//Creates the buttons and text
    	mRecordButton = new RecordButton(this);
        mPlayButton = new PlayButton(this);
        saveButton = new Button(this);
        
        //Set the note name label size
        TextView vnoteName = (TextView) findViewById(R.id.NewVoiceNoteNameText);
        vnoteName.setTextSize(fontSize);
       
        //Set the time text left
        timeLeftText = (TextView) findViewById(R.id.RecordingTimeLeft);
        instructionsText = (TextView) findViewById(R.id.RecordingText);
        
        timeLeftText.setTextSize(fontSize);
        instructionsText.setTextSize(fontSize);
        mRecordButton.setTextSize(fontSize);
        mPlayButton.setTextSize(fontSize);
        saveButton.setTextSize(fontSize);
        
        //Add click listener to the save button
        saveButton.setOnClickListener(this);

        //Sets the save file path
        mFilePath = mainContext.getFilesDir().getAbsolutePath();
        
        //Based on the current state set the elements currently visible
        //If switching activities while recording set the visibilities
        switch (currentState)
        {
        	case STATE_IDLE:
        		this.setElementsForState(STATE_IDLE);
        		break;
        	case STATE_RECORDING:
        		this.setElementsForState(STATE_RECORDING);
        		break;
        	case STATE_RECORD_STOPPED:
        		this.setElementsForState(STATE_RECORD_STOPPED);
        		break;
        	case STATE_PLAYING:
        		this.setElementsForState(STATE_PLAYING);
        		break;
        }
        
      //Set the layout of the buttons
        LinearLayout buttonLayout= (LinearLayout)findViewById(R.id.VoiceNoteMenuBar);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams bParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);

        //Set the record and play buttons layout
        LinearLayout rpLayout = new LinearLayout(this);
        rpLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rpLayout.setLayoutParams(params);
        mRecordButton.setLayoutParams(bParams);
        mPlayButton.setLayoutParams(bParams);
        
        rpLayout.addView(mRecordButton);
        rpLayout.addView(mPlayButton);
    	
        //Set the save button layout
        LinearLayout sLayout= new LinearLayout(this);
        sLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        sLayout.setPadding(0, 20, 0, 0);
        saveButton.setLayoutParams(bParams);
        saveButton.setText("Save");
        sLayout.addView(saveButton);
      
        //Add them to the viewgroup
        buttonLayout.addView(rpLayout);
        buttonLayout.addView(sLayout);
    }
    
    public void onClick(View v)
    {
    	//Checks which button was pressed and calls necessary functions if it equals the save button
    	if(v.getId() == saveButton.getId())
    	{
    		saveVoiceNote();
    	}
    }
    
    //Strips illegal characters from file name
    public String formatNameForSave(String filename)
    {
    	// Swaps ':' for '-', and spaces and '.' for '_', so a dot in the name cannot be read as
    	// part of the extension. The ".3gp" suffix is added later.
    	String formatedFileName = filename.replace(":", "-").replace(" ", "_").replace(".", "_");
    	return formatedFileName;
    }
    
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * setElementsForState(STATE_PLAYING) runs even when setDataSource or prepare throws, because
     * the IOException is ignored.
     */
    private void startPlaying() 
    {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(this);
        try
        {
            mPlayer.setDataSource(mFilePath +"/" +mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {} 
        
        this.setElementsForState(STATE_PLAYING);
    }

    /**
     * Releases the player, which stops playback, and changes the UI state.
     */
    private void stopPlaying() 
    {
    	if (mPlayer != null)
    	{
    		mPlayer.release();
    		mPlayer = null;
    	}
    	this.setElementsForState(STATE_RECORD_STOPPED);
    }
   
    //Checks to see when playing has completed and calls necessary functions
    public void onCompletion(MediaPlayer mp)
    {
    	// mp is the same object as mPlayer, so mPlayer is cleared after this release.
    	mp.release();
    	mPlayer = null;
    	this.setElementsForState(STATE_RECORD_STOPPED);
    }

    private void startRecording() 
    {
    	// Switching state first means the timer's first tick, which starts at once, finds
    	// currentState set to STATE_RECORDING.
    	this.setElementsForState(STATE_RECORDING);
    	
    	//Sets the name of the file
    	mFileName=nameFile.getText().toString();
    	//Sets the format to .3gp
        mFileName=mFileName+".3gp";
        
        //Disable the edit text
        nameFile.setKeyListener(null);
		
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        // 30000 ms. When this limit is reached, onInfo calls stopRecording. It matches secondsLeft's 30
        // seconds.
        mRecorder.setMaxDuration(30000);
        
        mRecorder.setOutputFile(mFilePath +"/" +mFileName);
        // On MediaRecorder the encoder has to be set after setOutputFormat.
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOnInfoListener(this);

        //Start the recording and the count down timer
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            mRecorder.release();
            mRecorder = null;
            this.setElementsForState(STATE_IDLE);
            return;
        }
        mRecorder.start();
        timer = new Timer();
        timer.schedule(new TimerTask()
        {

			@Override
			public void run() 
			{
				// Timer callbacks run on a background thread, so the view update is passed to the
				// UI thread.
				runOnUiThread(updateTimeDisplay);
			}
        	
        }, 0, 1000);
        
    }

    private void stopRecording() 
    {
    	//Cancel the timer
    	if(timer != null)
    	{
    		timer.cancel();
    		timer.purge();
    		timer =null;
    	}
    	//Release the recorder
    	if(mRecorder != null)
    	{
    		try
    		{
    			// stop() throws IllegalStateException when no valid audio was captured. In that
    			// case the partial file is deleted.
    			mRecorder.stop();
    		}
    		catch(IllegalStateException e)
    		{
    			File f = new File(mFilePath +"/" +mFileName);
    			f.delete();
    		}
    		
    		mRecorder.release();
    		mRecorder = null;
    	}
        //Reset the time countdown to 30 and change the elements to visible for play and record
    	secondsLeft=30;
        this.setElementsForState(STATE_RECORD_STOPPED);
    }

    

    /**
     * Each click starts or stops a recording. The flag is taken from currentState on each click.
     */
    class RecordButton extends Button {
        boolean mStartRecording = true;

        View.OnClickListener clicker = new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                mStartRecording = currentState != STATE_RECORDING;
                onRecord(mStartRecording);
                if (mStartRecording && mRecorder != null) 
                {
                	setElementsForState(STATE_RECORDING);
                } 
                mStartRecording = !mStartRecording;
            }
        };

        public RecordButton(Context ctx) 
        {
            super(ctx);
            setOnClickListener(clicker);
        }
    }

    class PlayButton extends Button 
    {
        boolean mStartPlaying = true;

        View.OnClickListener clicker = new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                mStartPlaying = currentState != STATE_PLAYING;
                onPlay(mStartPlaying);
                if (mStartPlaying) 
                {
                } 
                else 
                {
                }
                mStartPlaying = !mStartPlaying;
            }
        };

        public PlayButton(Context ctx) 
        {
            super(ctx);
            setOnClickListener(clicker);
        }
    }

    
    /**
     * Releases the recorder without calling stop(), and leaves the timer running.
     */
    public void onPause() 
    {
        super.onPause();
        if (mRecorder != null) 
        {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) 
        {
            mPlayer.release();
            mPlayer = null;
        }
    }
    
    public void setElementsForState(int state)
    {
    	//Will set the appropriate elements visible or invisible and change their text
    	switch(state)
    	{
    	//Initial state when started
    		case STATE_IDLE:
    			mRecordButton.setText(R.string.StartRecord);
    			mPlayButton.setText(R.string.StartPlay);
        		mPlayButton.setVisibility(View.GONE);
        		saveButton.setVisibility(View.GONE);
        		instructionsText.setText(R.string.RecordingInstructions);
        		mPlayButton.setClickable(true);
        		mPlayButton.setFocusable(true);
        		mRecordButton.setClickable(true);
        		mRecordButton.setFocusable(true);
        		currentState = STATE_IDLE;
        		break;
    		//State for when recording is in progress
    		case STATE_RECORDING:
    			mRecordButton.setText(R.string.Stop); //change so that it can stop
    			instructionsText.setText(R.string.Recording);
    			remainingTime = getString(R.string.TimeLeftMessage);
    			// Fills the "[n]" placeholder in the string resource with the full 30 seconds.
    			remainingTime = remainingTime.replace("[n]", "30");
    			timeLeftText.setText(remainingTime);
    			timeLeftText.setVisibility(View.VISIBLE);
    			
    			mPlayButton.setClickable(false);
    			mPlayButton.setFocusable(false);
    			mPlayButton.setVisibility(View.GONE);
    			saveButton.setClickable(false);
    			saveButton.setFocusable(false);
    			// Uses INVISIBLE rather than GONE, so the save row keeps its space and the layout
    			// does not move.
    			saveButton.setVisibility(View.INVISIBLE);
    			currentState = STATE_RECORDING;
    	
    			break;
    		//State for after the recording has stopped play and record button visible with text
    		case STATE_RECORD_STOPPED:
    			instructionsText.setText(R.string.SaveOrCancelText);
    			
    			timeLeftText.setVisibility(View.INVISIBLE);
    			
    			mRecordButton.setText(R.string.StartRecord);
    			mPlayButton.setText(R.string.StartPlay);
    			
    			mRecordButton.setClickable(true);
    			mRecordButton.setFocusable(true);
    			
    			mRecordButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.VISIBLE);
    			mPlayButton.setClickable(true);
    			mPlayButton.setFocusable(true);
    			
    			saveButton.setClickable(true);
    			saveButton.setFocusable(true);
        		saveButton.setVisibility(View.VISIBLE);
    			currentState = STATE_RECORD_STOPPED;
        		break;
    		//State for when the recording is being played back
    		case STATE_PLAYING:
    			instructionsText.setText(R.string.Playing);
    			mPlayButton.setText(R.string.Stop);
    			mRecordButton.setClickable(false);
    			mRecordButton.setFocusable(false);
    			
    			// STATE_RECORD_STOPPED makes the record button visible again.
    			mRecordButton.setVisibility(View.GONE);
    			saveButton.setClickable(false);
    			saveButton.setFocusable(false);
        		saveButton.setVisibility(View.INVISIBLE);
        		
    			currentState = STATE_PLAYING;
        		break;
    		default:
    			break;
    	}
    }
    //Meathod for saving the voice note into the database
    public void saveVoiceNote()
    {
    	VoiceNote note = new VoiceNote();
    	
    	//Setting the attribuets of the voice note
    	note.setPath(mFilePath);
    	note.setName(mFileName);
     	// Links the note to the job from SharedInstance.getCurrentJob().
     	note.setJobID(SharedInstance.getCurrentJob().getId());
     	
     	//Gets current time in mms
    	long dtMili= System.currentTimeMillis();
    	Date date = new Date(dtMili);
    	note.setTimestamp(date);
    	
    	//Adding into database
    	DatabaseAssistant da = new DatabaseAssistant();
    	da.insertNewRow("VoiceNoteLookup", note.createContentValues());
    	
    	//Resets the elements back to visible for initial state
    	this.setElementsForState(STATE_IDLE);
    	saveFile = true;
    	this.finish();
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(timer!=null)
			{        
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if (mPlayer != null) 
			{
				if(mPlayer.isPlaying())
				{
					mPlayer.stop();
				}
				mPlayer.release();
				mPlayer = null;
			}

			if (mRecorder != null)
			{
				try
				{
					mRecorder.stop();
				}
				catch(RuntimeException e)
				{
				}
				mRecorder.release();
				mRecorder = null;
			}
			// This path is in external storage, while the recording was written under
			// getFilesDir().
			String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ mFileName;
			
			File file = new File(path);
			file.delete();
			currentState = STATE_IDLE;
			this.finish();
			return true;
		}
		// Keys other than back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra) {
		//Stops when max duration or max file size has been reached, or on an unknown error
		switch(what)
		{
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				this.stopRecording();
				break;
			// ERROR_UNKNOWN is an error constant, but it is handled here with the info codes. Each
			// of these codes ends the recording.
			case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
				this.stopRecording();
				break;
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
				this.stopRecording();
				break;
		}
	}
}
