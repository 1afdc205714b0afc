package com.almezo.notes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.util.SharedInstance;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that plays one recorded voice note from app-private storage, driven by a small state
 * machine in currentState that decides what the single play/pause button does next.
 */
public class PlaybackVoiceNote
extends ActionBarActivity
implements
View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, 
SeekBar.OnSeekBarChangeListener, View.OnTouchListener
{
	static final String tag = "eService Playback Voice Note";
	
	// preparing to play
	static final int STATE_IDLE = 0;
	// finished preparing and playing
	static final int STATE_PLAYING = 1;
	// pausing
	static final int STATE_STOPPED = 2;
	// resuming play
	static final int STATE_RESUMEPLAY = 3;
	// pausing when seekbar is being scrubbed
	static final int STATE_SEEKBAR_STOPPED = 4;
	
	private String fileName;
	private String displayName;
	private TextView noteTitle;
	private TextView timeLeft;
	float fontSize = SharedInstance.getFontFloat();
	Timer timer;
	/**
	 * Static, so the state outlives this activity instance; a fresh launch only resets the UI when
	 * it is still STATE_IDLE, and the back key puts it back to STATE_IDLE.
	 */
	public static int currentState = 0;
	int fileLength = 0;
	private MediaPlayer mPlayer = null;
	boolean fileExists = true;
	private String remainingTime;
	private Context mainContext;
	private SeekBar seekBar = null;
	private ImageButton playButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notes_playvoicenote);
		
		playButton = (ImageButton)findViewById(R.id.imageButtonPlayPause);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		playButton.setOnClickListener(this);
		
		seekBar = (SeekBar)findViewById(R.id.ProgressSlider);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setOnTouchListener(this);
		seekBar.setPadding(10, 10, 10, 10);
		seekBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mainContext = this;
		
		SharedInstance.setmContext(mainContext);
		
		setupElements();
	}
	
	public void setupElements()
	{
		Intent i = getIntent();
		fileName = i.getStringExtra("noteName");
		// The note name doubles as the file name, so fileName keeps the extension and displayName
		// drops ".3gp" only for the title; a missing "noteName" extra makes replace throw.
		displayName = i.getStringExtra("noteName");
		// Remove the extension.
		displayName = displayName.replace(".3gp", "");
		
		noteTitle = (TextView)findViewById(R.id.PlayVoiceNoteTitleText);
		timeLeft = (TextView)findViewById(R.id.PlaybackTimeLeft);
		
		// Set the font size of the elements
		noteTitle.setTextSize(fontSize);
		noteTitle.setText(displayName);
		timeLeft.setTextSize(fontSize);
		
		// Keeps any existing player, so playback carries on across a resume.
		if (currentState == STATE_IDLE && mPlayer == null)
		{
			// Reset the elements and let the orientation follow the sensor.
			setElementsForState(STATE_IDLE);
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		// Each click runs the action for the current state, and that action stores the state the
		// next click should use. Playing goes to stopped, stopped goes to resume, and resume goes
		// back to stopped.
		switch(currentState)
		{
			case STATE_IDLE:
				setupToPlay();
				break;
			case STATE_PLAYING:
				setupPlaying();
				break;
			case STATE_STOPPED:
				setupStoppedPlaying();
				break;
			case STATE_RESUMEPLAY:
				setupResumePlay();
				break;
			case STATE_SEEKBAR_STOPPED:
				setupResumePlay();
				break;
		}
	}
	
	public void setupToPlay()
	{
		// Enable elements for the play state.
		setElementsForState(STATE_PLAYING);
		currentState = STATE_PLAYING;
		
		if (mPlayer != null)
		{
			mPlayer = null;
		}
		
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);

		try
		{
			// The note is read from the app's private files directory, so fileName must be a bare
			// name relative to it.
			String path = mainContext.getFilesDir().getAbsolutePath() + "/" + fileName;
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			FileDescriptor fd = fis.getFD();
			mPlayer.setDataSource(fd);
			mPlayer.prepare();
			// Duration is in milliseconds and is also used as the seekbar maximum, so seekbar
			// progress and seekTo share one unit.
			fileLength = mPlayer.getDuration();
			
			// Update the seekbar with the correct length of the selected track.
			seekBar.setMax(fileLength);
		}
		catch (IllegalStateException e1)
		{
			
		}
		catch (IOException e1)
		{
			// On an I/O failure no timer is scheduled, so the UI stays in the playing layout with
			// nothing playing.
			return;
		}

		if (timer != null)
		{
			timer = null;
		}
		
		// Timer to get the current duration of the mPlayer.
		timer = new Timer();
		// Runs every 1000 ms on a timer thread. start() is called again on every tick, which keeps
		// playback going after a pause. The view update is posted to the UI thread because views
		// may only be touched there.
		timer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				mPlayer.start();
				runOnUiThread(updateTimeDisplay);
			}
		}, 0, 1000);
	}
	
	private Runnable updateTimeDisplay = new Runnable()
	{
		@Override
		public void run()
		{
			// While position is below the duration, this shows whole seconds remaining, e.g. 12500
			// ms length at 3200 ms gives 9 seconds left. It also sets STATE_STOPPED, so the next
			// button press pauses.
			if (mPlayer.getCurrentPosition() < fileLength)
			{
				remainingTime = null;
				remainingTime = " " + (fileLength - mPlayer.getCurrentPosition()) / 1000 + " seconds left.";
				timeLeft.setText(remainingTime);
				currentState = STATE_STOPPED;
				
				// Update the seekbar's current progress.
				seekBar.setProgress(mPlayer.getCurrentPosition());
			}
			else
			{
				currentState = STATE_IDLE;
				timer.cancel();
				timer.purge();
				
				// before releasing check if the mPlayer is playing.
				if (mPlayer.isPlaying())
				{
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
					// Let the orientation follow the sensor again.
					PlaybackVoiceNote.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					setElementsForState(STATE_IDLE);
					remainingTime = null;
					
					// Set the seekbar back to the initial position.
					seekBar.setProgress(0);
					
					if (timer != null)
					{
						timer = null;
					}
				}
			}
		}
	};
	
	public void setupPlaying()
	{
		// Reset elements to the idle state.
		setElementsForState(STATE_IDLE);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
		// stop and release happen only while playing, so a paused player is kept and stays
		// reusable.
		if (mPlayer.isPlaying())
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			// Clear the time.
			remainingTime = null;
		}
		currentState = STATE_STOPPED;
	}
	
	public void setupStoppedPlaying()
	{
		currentState = STATE_RESUMEPLAY;
		setElementsForState(STATE_STOPPED);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			// Pause happens only when a timer exists, because a live timer would call start()
			// again on its next tick and undo the pause.
			mPlayer.pause();
		}
	}
	
	public void setupResumePlay()
	{
		// Set before the timer restarts, so the first tick's updateTimeDisplay finds STATE_STOPPED
		// and a later click pauses.
		currentState = STATE_STOPPED;
		setElementsForState(STATE_RESUMEPLAY);
		
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
	    	timer = null;
		}
		
		// Timer to get the current duration of the mPlayer.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				mPlayer.start();
				runOnUiThread(updateTimeDisplay);
			}
		}, 0, 1000);
	}
	
	/**
	 * The case labels are the raw STATE_* values: 0 idle, 1 playing, 2 stopped, 3 resumed. Any
	 * other value leaves the views unchanged.
	 */
	public void setElementsForState(int STATE)
	{
		switch (STATE)
		{
			// Stopped
			case 0:
				timeLeft.setVisibility(View.GONE);
				// Hide the SeekBar
				seekBar.setVisibility(View.GONE);
				noteTitle.setText(displayName);
				playButton.setImageResource(android.R.drawable.ic_media_play);
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				// Lock the screen orientation of the phone when playing 
				setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				String playText = displayName;
				noteTitle.setText("Playing: " + playText);
				// Make the timeLeft TextView and SeekBar visible.
				timeLeft.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.VISIBLE);
				remainingTime = "   seconds left.";
				timeLeft.setText(remainingTime);
				break;
			case 2:
				playButton.setImageResource(android.R.drawable.ic_media_play);
				String stopText1 = displayName;
				noteTitle.setText("Stopped: " + stopText1);
				break;
			case 3:
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				String stopText = displayName;
				noteTitle.setText("Playing: " + stopText);
				// Needs a live mPlayer; it shows the elapsed position in seconds rather than the
				// time remaining.
				remainingTime = " " + mPlayer.getCurrentPosition() / 1000 + " seconds left.";
				timeLeft.setText(remainingTime);
				break;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
	    	timer = null;
			currentState = STATE_IDLE;
			setElementsForState(STATE_IDLE);
			remainingTime = null;
			// Set the seekbar back to the beginning of the track.
			seekBar.setProgress(0);
		}
		// Releases the player passed in, but mPlayer still refers to it afterwards.
		mp.release();
		remainingTime = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (timer != null)
			{
				timer.cancel();
				timer.purge();
		    	timer = null;
			}
			
			if (mPlayer != null)
			{
				mPlayer.release();
				mPlayer = null;
			}
			
			currentState = STATE_IDLE;
			remainingTime = null;
			seekBar = null;
			finish();
			return true;
		}
		// Keys other than back go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		switch (what)
		{
			case MediaPlayer.MEDIA_INFO_UNKNOWN:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
				
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
				
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
		}
		
		// Returning false tells MediaPlayer the info was not handled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		switch (what)
		{
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
				
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
				
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				// Let the orientation follow the sensor again.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				setElementsForState(STATE_IDLE);
				currentState = STATE_IDLE;
				mp.release();
				remainingTime = null;
				break;
		}
		
		// Returning false from onError also makes MediaPlayer call onCompletion, so that cleanup
		// runs as well.
		return false;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// if user scrubs the seekbar
		if (fromUser)
		{
		    // Only user drags seek; progress set by the update timer reports fromUser as false and
		    // does not loop back into seekTo.
		    mPlayer.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// pause the player, so that the user can scrub on the seekbar without something moving
		// in the background.
		currentState = STATE_SEEKBAR_STOPPED;
		setupStoppedPlaying();
		setElementsForState(STATE_STOPPED);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		mPlayer.getCurrentPosition();
		remainingTime = " " + (fileLength - mPlayer.getCurrentPosition()) / 1000 + " seconds left.";
		timeLeft.setText(remainingTime);
	}
	
	@Override
	public boolean onTouch(View slider, MotionEvent motionEvent)
	{
		// Returning false lets the SeekBar handle the touch itself.
		return false;
	}
}
