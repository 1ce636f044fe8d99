// Stand-in for Amazon Insights' com.amazon.insights.ABTestClient (A/B tests, not served by any registry). No
// A/B test runs here, so every project gets the default variation and the caller's defaults hold.
package com.amazon.insights;

public class ABTestClient {
	public InsightsHandler<VariationSet> getVariations(String... projectNames) {
		return new InsightsHandler<VariationSet>(new VariationSet());
	}
}
