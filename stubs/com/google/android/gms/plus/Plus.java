// Stand-in for Google Play services' com.google.android.gms.plus.Plus: the Google+ API, its sign-in scope and
// options, as handed to GoogleApiClient.Builder.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
	public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	private Plus() {
	}

	public static final class PlusOptions {
		private final String serverClientId;

		private PlusOptions(Builder builder) {
			serverClientId = builder.serverClientId;
		}

		public static Builder builder() {
			return new Builder();
		}

		/**
		 * This stub's builder has no addActivityTypes, which Play services' PlusOptions.Builder
		 * offers.
		 */
		public static final class Builder {
			private String serverClientId;

			public Builder setServerClientId(String clientId) {
				serverClientId = clientId;
				return this;
			}

			public PlusOptions build() {
				return new PlusOptions(this);
			}
		}
	}
}
