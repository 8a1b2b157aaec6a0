/*
 * Runs a countdown on a button. On each tick it disables the button and shows the whole seconds
 * left followed by the start text. When the countdown finishes, it enables the button again with
 * the end text.
 */
package com.evvidor.melonclient.utils;

import android.os.CountDownTimer;
import android.widget.Button;

public class TimeCount extends CountDownTimer {
		private Button timeCountButton;
		private String timeCountStartTips;
		private String timeCountEndTips;
		public TimeCount(long millisInFuture, long countDownInterval, Button button, String startTips, String endTips) {
			super(millisInFuture, countDownInterval);
			this.timeCountButton = button;
			this.timeCountStartTips = startTips;
			this.timeCountEndTips = endTips;
		}
		@Override
		public void onFinish() {
			this.timeCountButton.setClickable(true);
			this.timeCountButton.setText(timeCountEndTips);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			this.timeCountButton.setClickable(false);
			// Integer division truncates, so 59999 ms shows 59, and the number is placed before
			// the text.
			this.timeCountButton.setText(millisUntilFinished / 1000 + this.timeCountStartTips); 
		}
	}
