// Stand-in for Amazon Insights' com.amazon.insights.InsightsHandler (not served by any registry): a request
// whose result is passed to the callback set on it, at once when the result is already there.
package com.amazon.insights;

public class InsightsHandler<T> {
	private final T result;

	InsightsHandler(T result) {
		this.result = result;
	}

	public void setCallback(InsightsCallback<T> callback) {
		callback.onComplete(result);
	}
}
