// Stand-in for Amazon Insights' com.amazon.insights.InsightsCallback (not served by any registry): the result
// of an Insights request. Abstract class, as callers call super.onError, which logs the error.
package com.amazon.insights;

import android.util.Log;

import com.amazon.insights.error.InsightsError;

public abstract class InsightsCallback<T> {
	public abstract void onComplete(T result);

	public void onError(InsightsError error) {
		Log.e("Insights", String.valueOf(error));
	}
}
