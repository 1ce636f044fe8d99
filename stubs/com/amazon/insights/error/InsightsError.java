// Stand-in for Amazon Insights' com.amazon.insights.error.InsightsError (not served by any registry).
package com.amazon.insights.error;

public class InsightsError {
	private final String message;

	public InsightsError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "InsightsError: " + message;
	}
}
