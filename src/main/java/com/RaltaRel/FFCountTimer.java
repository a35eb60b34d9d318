package com.RaltaRel;

import android.os.CountDownTimer;

/**
 * The window of ExitMessage: while it runs, a second back press ends the process.
 */
public class FFCountTimer extends CountDownTimer {

	public static boolean isBackButtonTwiceClicked = false;

	public FFCountTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		isBackButtonTwiceClicked = true;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		isBackButtonTwiceClicked = false;
	}
}
