package com.almezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.almezo.util.Log;

import java.util.Date;

public class PanicBroadcastReceiver extends BroadcastReceiver {
	private PanicCombo panicCombo;
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			
		}
	}
	
	/**
	 * Tracks a timed press sequence: phase 1 counts presses spaced at most 2 s apart, phase 2
	 * vibrates and waits for one confirming press, and phase 666 is the finished state that
	 * ignores further presses.
	 */
	private class PanicCombo {
		private long firstTriggerMs;
		private long lastTriggerMs;
		private long phase2Start;
		private int phase;
		private int comboCount;
		private Context myCtx;
		private Vibrator v;
		private int phase2VibrateTime = 5000;
		private int phase2ConfWindow = 3000;
		private int phase2ErrorCount;
		
		public PanicCombo(Context ctx) {
			this.firstTriggerMs = -1;
			this.lastTriggerMs = -1;
			this.phase2Start = -1;
			this.phase = 1;
			this.phase2ErrorCount = 0;
			this.myCtx = ctx;
			this.v = (Vibrator) myCtx.getSystemService(Context.VIBRATOR_SERVICE);
			this.resetCombo();
		}
		
		private long msSinceLastComboPress() {
			// Returns 0 before the first press, so the first press of a combo never counts as too
			// late.
			return this.lastTriggerMs == -1 ? 0 : new Date().getTime() - this.lastTriggerMs;
		}
		
		private long msSincePhase2Start() {
			return this.phase2Start == -1 ? 0 : new Date().getTime() - this.phase2Start;
		}
		
		/**
		 * When times are right, triggers the panic combo.
		 */
		private void trigger() {
			// Once complete (666), presses do nothing until resetCombo runs.
			if (phase != 666) {
				Log.v("PANIC!", "Triggered! Combo: " + this.comboCount + ". Diff: " + msSinceLastComboPress() + ". Phase: " + this.phase);
				
				if (this.firstTriggerMs == -1) this.firstTriggerMs = new Date().getTime();
				if (this.phase == 1) {
					// If the difference is greater than 2 seconds, this should be a new combo. 
					if (msSinceLastComboPress() > 2000) {
						this.resetCombo();
						return;
					}
				}
				// Check the phase 2 timestamps. If it's greater than vibrate time,
				// we should check if it's inside the window. If our time is inside the window, we should raise the panic
				// flag. Otherwise, it's a new combo.
				else if (phase == 2) {
					Log.v("PANIC!", "Phase 2. tiSiSt: " + this.msSincePhase2Start() + ". vibTime: " + this.phase2VibrateTime);
					if (this.msSincePhase2Start() > this.phase2VibrateTime) {
						Log.v("PANIC!", "Triggered after vibrate time: " + this.msSincePhase2Start());
						this.v.cancel();
						// The confirming press must land between 5000 and 8000 ms after phase 2
						// starts (vibrate time plus a 3000 ms window).
						if (this.msSincePhase2Start() < this.phase2VibrateTime + this.phase2ConfWindow) {
							
							long[] vPattern = {0, 50, 250, 50, 250, 50, 250, 50, 500, 1500};
							this.v.vibrate(vPattern, -1);
							this.triggerComboComplete();
							return;
						}
						// Time issue - outside the window. Reset things.
						else {
							this.resetCombo();
							return;
						}
					} else {
						// We got a hit before the end of vibration. Count it as an error.
						this.phase2ErrorCount++;
						Log.v("PANIC!", "Error count: " + this.phase2ErrorCount);
						// The third early press cancels the vibration and restarts the combo; one
						// or two are tolerated.
						if (this.phase2ErrorCount > 2) {
							this.v.cancel();
							this.resetCombo();
						}
						return;
						
					}
				}
	

					this.lastTriggerMs = new Date().getTime();
					// Phase 2 starts on the press after comboCount reaches 5; comboCount is 0
					// after reset and counts each accepted press.
					if (this.comboCount > 4) {
						this.triggerSecondComboPhase();
					}
					// Otherwise, increase the counter.
					else {
						this.comboCount++;
					}

			}
		}
		
		/**
		 * Triggers stage 2 of the panic combo.
		 */
		private synchronized void triggerSecondComboPhase() {
			// Guarded so a repeat call while already in phase 2 does not restart the timer or
			// vibration.
			if (this.phase == 1) {
				phase2Start = new Date().getTime();
				Log.v("PANIC!", "Entering Phase 2");
				this.phase = 2;
				this.phase2ErrorCount = 0;
				v.vibrate(this.phase2VibrateTime);
			}
		}
		
		/**
		 * Marks the combo as complete.
		 */
		private synchronized void triggerComboComplete() {
			if (this.phase == 2) {
				Log.v("PANIC!", "HELP ME!");
				this.phase = 666;
			}
		}
		
		/**
		 * Resets everything to its default state.
		 */
		private void resetCombo() {
			// The error count is not cleared here; it is reset when phase 2 is entered.
			this.phase = 1;
			this.phase2Start = -1;
			this.firstTriggerMs = -1;
			this.lastTriggerMs = -1;
			this.comboCount = 0;
		}
	}
}
