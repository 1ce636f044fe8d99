/*
 * Checks two pure helpers that need no Android runtime: joining a base URL with path parts must
 * leave exactly one slash at each join, and only an HttpResponseException with status 400 to 499
 * counts as a refused request.
 */
package com.cymenex;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of request URLs and of telling a refused request (4xx) from a failed one. */
public class NetRulesTest {

	@Test
	public void urlJoinsHaveOneSlashEach() {
		// A slash on only one side of the join, on either side, is kept as the one separator.
		assertEquals("http://127.0.0.1:8080/api/user/settings",
				new AWURLBuilder("http://127.0.0.1:8080/api").appendPathComponent("/user/settings").build());
		assertEquals("http://127.0.0.1/sync", new AWURLBuilder("http://127.0.0.1/").appendPathComponent("sync").build());
		// Slashes on both sides collapse to one, even across chained appends.
		assertEquals("http://127.0.0.1/user/calendars",
				new AWURLBuilder("http://127.0.0.1").appendPathComponent("user/").appendPathComponent("/calendars").build());
		// With no slash on either side, one is added.
		assertEquals("http://127.0.0.1/a/b", new AWURLBuilder("http://127.0.0.1").appendPathComponent("a").appendPathComponent("b").build());
	}

	@Test
	public void onlyHttpStatus400To499CountsAsFourHundred() {
		assertTrue(AWHTTPClient.isErrorCodeInFourHundreds(new HttpResponseException(400, "Bad Request")));
		assertTrue(AWHTTPClient.isErrorCodeInFourHundreds(new HttpResponseException(499, "x")));
		// Both bounds are inclusive: 399 and 500 fall outside.
		assertFalse(AWHTTPClient.isErrorCodeInFourHundreds(new HttpResponseException(399, "x")));
		assertFalse(AWHTTPClient.isErrorCodeInFourHundreds(new HttpResponseException(500, "Server Error")));
		// Anything that is not an HttpResponseException, and null, is never treated as refused.
		assertFalse(AWHTTPClient.isErrorCodeInFourHundreds(new IOException("timeout")));
		assertFalse(AWHTTPClient.isErrorCodeInFourHundreds(null));
	}
}
