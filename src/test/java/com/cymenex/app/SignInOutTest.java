package com.cymenex.app;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupMenu;

import com.cymenex.AppHarness;
import com.cymenex.android.R;
import com.cymenex.app.authenticator.AuthFragment2;
import com.cymenex.app.ui.activities.AWActivityCymenex;
import com.cymenex.app.ui.activities.AWActivitySetup;
import com.cymenex.app.ui.activities.AWActivityTutorial;
import com.cymenex.server.AuthEventsManager;
import com.cymenex.server.AuthManager2;
import com.cymenex.server.AuthUtils;
import com.cymenex.settings.AWSettings;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: sign in from the tutorial against the server (after adding the missing Google account), a silent sign-in that
 * fails, log out from the hub's menu, then sign in again while Google+ refuses the token.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInOutTest {
	private AppHarness h;

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void signInThenLogOut() throws Exception {
		h = AppHarness.start();
		AWActivityCymenex hub = h.launch();
		assertTrue(h.front() instanceof AWActivityTutorial);

		// No Google account on the phone: the error, and the button is back to try again.
		h.click(R.id.auth_button);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("Please add a Google+ account"));
		error.dismiss();
		assertEquals(View.VISIBLE, h.front().findViewById(R.id.auth_button).getVisibility());

		// A Play services error dialog, once dismissed, stays gone when the screen is made again (rotation).
		AuthFragment2 authFragment = (AuthFragment2) ((FragmentActivity) h.front()).getSupportFragmentManager().findFragmentById(R.id.auth_fragment);
		authFragment.onAuthenticationError("Play services", new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
		h.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.settle();
		h.front().recreate();
		h.settle();
		assertNull(((FragmentActivity) h.front()).getSupportFragmentManager().findFragmentByTag("errordialog"));
		h.signIn(AppHarness.EMAIL);

		assertEquals(1, h.server.requests("POST /auth").size());
		assertEquals(1, h.server.requests("POST /session").size());
		assertTrue(h.shown.contains(AWActivitySetup.class));
		assertSame(hub, h.front());
		assertTrue(AWSettings.getHasOnBoarded(h.app));
		assertEquals(AppHarness.EMAIL, AWSettings.getPrimaryAccountEmail(h.app));

		// A silent sign-in that nothing can resolve (Play services reports no network) ends, and listeners hear of it.
		AuthManager2 auth = h.service().getAuthManager();
		Listener leaving = new Listener(auth), told = new Listener(null);
		auth.addListener(leaving);
		auth.addListener(told);
		auth.silentlyAuthenticate();
		auth.onConnectionFailed(new ConnectionResult(7 /* NETWORK_ERROR */, null));
		assertFalse(auth.isAuthInProgress());
		assertEquals(1, told.errors);
		h.until(auth::isConnectedToServer);
		h.settle();

		h.click(R.id.btn_cymenex_menu);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_home_logout));
		h.until(() -> h.server.requests("DELETE /sign_out_and_revoke").size() == 1);
		h.settle();

		assertFalse(h.service().getAuthManager().isConnectedToServer());
		assertTrue(h.front() instanceof AWActivityTutorial);
		// A listener that leaves while told of the sign-out keeps none after it from hearing it.
		assertEquals(1, leaving.signOuts);
		assertEquals(1, told.signOuts);

		// Signed in again while Google+ refuses the token (401): the token is dropped, the next lookup takes a fresh one.
		String stale = GoogleAuthUtil.getToken(h.app, AppHarness.EMAIL, AuthUtils.OAUTH_SCOPE_CHECK_TOKEN);
		System.setProperty("cymenex.googleapis", h.server.url() + "refused/");
		try {
			h.click(R.id.auth_button);
			h.until(auth::isConnectedToServer);
		} finally {
			System.setProperty("cymenex.googleapis", h.server.url());
		}
		assertEquals(1, h.server.requests("GET /refused/plus/v1/people/me").size());
		assertNotEquals(stale, GoogleAuthUtil.getToken(h.app, AppHarness.EMAIL, AuthUtils.OAUTH_SCOPE_CHECK_TOKEN));
	}

	/** Counts the sign-outs and errors it hears of; leaves the manager it is given when told of a sign-out. */
	private static class Listener implements AuthEventsManager.AuthManagerEventListener {
		private final AuthManager2 leaves;
		int signOuts, errors;

		Listener(AuthManager2 leaves) {
			this.leaves = leaves;
		}

		public void onSignOut() {
			signOuts++;
			if (leaves != null) {
				leaves.removeListener(this);
			}
		}

		public void onAuthenticationError(String errorMessage, ConnectionResult connectionResult) {
			errors++;
		}

		public void onAuthSucceeded(String idToken) {
		}

		public void onAuthCancelled() {
		}
	}
}
