// Stand-in for Amazon Insights' com.amazon.insights.VariationSet (not served by any registry): the variations
// allocated to this user, one per project. None is allocated here, so each project has the default variation.
package com.amazon.insights;

public class VariationSet {
	VariationSet() {
	}

	public Variation getVariation(String projectName) {
		return new Variation();
	}
}
