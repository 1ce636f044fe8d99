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
import com.cymenex.settings.AWSettings;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: sign in from the tutorial against the server (after adding the missing Google account), then log out from the hub's menu. */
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
		AuthFragment2 auth = (AuthFragment2) ((FragmentActivity) h.front()).getSupportFragmentManager().findFragmentById(R.id.auth_fragment);
		auth.onAuthenticationError("Play services", new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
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

		h.click(R.id.btn_cymenex_menu);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_home_logout));
		h.until(() -> h.server.requests("DELETE /sign_out_and_revoke").size() == 1);
		h.settle();

		assertFalse(h.service().getAuthManager().isConnectedToServer());
		assertTrue(h.front() instanceof AWActivityTutorial);
	}
}
