// Stand-in for Amazon Insights' com.amazon.insights.Variation (not served by any registry): a project's
// variation. Only the default variation is served, which sets no variables, so each read gives the caller's
// default value.
package com.amazon.insights;

public class Variation {
	Variation() {
	}

	public String getVariableAsString(String variableName, String defaultValue) {
		return defaultValue;
	}
}
