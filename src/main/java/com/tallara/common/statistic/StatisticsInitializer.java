/*
 * Tracks started activities through the Application's lifecycle callbacks and calls
 * StatisticHelper on the 0→1 and 1→0 edges of the count. Only start and stop matter, so the other
 * callbacks are empty.
 */
package com.tallara.common.statistic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells StatisticHelper when the app enters the foreground (its first activity started) and the
 * background (its last activity stopped).
 */
public class StatisticsInitializer implements Application.ActivityLifecycleCallbacks {

	/**
	 * Activities started and not yet stopped; it is only touched from lifecycle callbacks on the
	 * main thread.
	 */
	private int startedActivities = 0;

	/**
	 * Registering on the Application means every activity of the app is counted.
	 */
	public void init(Context context) {
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment, so only the first start, going from 0 to 1, counts as entering the
		// foreground.
		if (startedActivities++ == 0) {
			StatisticHelper.onEnterForeground(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement, so only the last stop, going from 1 to 0, counts as entering the
		// background. When moving between the app's activities the next one starts before the old
		// one stops, so the count stays above zero.
		if (--startedActivities == 0) {
			StatisticHelper.onEnterBackground(activity);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
