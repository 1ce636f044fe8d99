/*
 * Shows a single sign-in button with a progress bar behind it, and drives Google sign-in and
 * sign-out through the AuthManager2 held by CymenexService. A tap goes to signInWithGoogle. It
 * signs out when the manager reports a server connection, and otherwise picks a device Google
 * account (none, one, or a chooser dialog) and hands it to the manager. The manager answers
 * through the AuthManagerEventListener callbacks, which restore the button, refresh its label and
 * report to the host activity; the host must implement AuthFragmentDelegate and is captured in
 * onAttach. Errors that carry a ConnectionResult open ErrorDialogFragment, which reaches the host
 * through a static delegate set just before it is shown.
 */
package com.cymenex.app.authenticator;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cymenex.android.R;
import com.cymenex.background.CymenexService;
import com.cymenex.server.AuthEventsManager;
import com.cymenex.server.AuthManager2;
import com.cymenex.server.AuthUtils;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthFragment2 extends Fragment implements AuthEventsManager.AuthManagerEventListener {
    /**
     * Argument key under which showErrorDialog stores the error code and
     * ErrorDialogFragment.onCreateDialog reads it back.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    private Button signInButton;
    private ProgressBar connectionProgressDialog;
    /**
     * Host activity, set in onAttach and cleared in onDestroyView; the callbacks' UI runnables
     * report outcomes to it.
     */
    private AuthFragmentDelegate parentActivity;

    /**
     * Contract the host activity must meet. ErrorDialogFragment calls getAuthManager on dismiss,
     * authFragmentCompletedSuccessfully follows both a sign-in and a sign-out, and
     * authFragmentFailedWithError follows an authentication error.
     */
    public interface AuthFragmentDelegate {
        public AuthManager2 getAuthManager();

        void authFragmentCompletedSuccessfully();
        void authFragmentFailedWithError();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.auth_view, container, false);
        signInButton = (Button) v.findViewById(R.id.auth_button);
        signInButton.setOnClickListener(signInButtonClickListener);
        // This goes through getActivity() and CymenexService.getInstance(), so the fragment must be
        // attached and the service running.
        updateSignInButtonText();

        connectionProgressDialog = (ProgressBar) v.findViewById(R.id.auth_progress_bar);
        connectionProgressDialog.setIndeterminate(true);
        // INVISIBLE keeps the bar's layout space; showProgressDialog swaps it with the button, and
        // the callbacks later set it to GONE.
        connectionProgressDialog.setVisibility(View.INVISIBLE);   // how the ProgressBar will be displayed
        return v;
    }

    /**
     * Called when the fragment is attached to the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host does not implement the delegate, with a message naming the
            // activity.
            this.parentActivity = (AuthFragmentDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthFragmentDelegate");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The service may already be gone while the view is torn down, so both the service and its
        // manager are checked before unregistering.
        if (CymenexService.getInstance() != null) {
            AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
            if (authManager != null) {
                authManager.removeListener(this);
            }
        }
        this.parentActivity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The auth manager is handed this fragment in signInWithGoogle, so results of activities
        // it starts come back here; CymenexService must be running.
        AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
        authManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSignOut() {
        // hideProgressDialog queues its runnable first, so the GONE set below runs after its
        // INVISIBLE and the bar ends up GONE. A sign-out is reported to the host as a successful
        // completion, the same as a sign-in.
        hideProgressDialog();
        updateSignInButtonText();

        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                connectionProgressDialog.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                parentActivity.authFragmentCompletedSuccessfully();
            }
        });
    }

    @Override
    public void onAuthSucceeded(String email) {
        // Same sequence as onSignOut, ending with the host told of success.
        hideProgressDialog();
        updateSignInButtonText();

        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                connectionProgressDialog.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                parentActivity.authFragmentCompletedSuccessfully();
            }
        });
    }

    @Override
    public void onAuthenticationError(String errorMessage, ConnectionResult connectionResult) {
        // Unlike the success paths, the host is told of failure, and then an error dialog or a
        // generic message is raised.
        hideProgressDialog();
        updateSignInButtonText();

        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                connectionProgressDialog.setVisibility(View.GONE);
                signInButton.setVisibility(View.VISIBLE);
                parentActivity.authFragmentFailedWithError();
            }
        });

        // with a connection result, show the matching error dialog; otherwise show a generic error
        if (connectionResult != null) {
            // The numeric error code travels to ErrorDialogFragment through its arguments bundle.
            showErrorDialog(connectionResult.getErrorCode());
        } else {
            showGenericError();
        }
    }

    @Override
    public void onAuthCancelled() {
        // A cancel only restores the button and label; the host activity is not notified.
        hideProgressDialog();
        updateSignInButtonText();
    }

    /**
     * Returns the fragment to its idle look: label refreshed, button shown, bar hidden. Callers
     * also refresh the label directly, so the text is set twice.
     */
    private void hideProgressDialog() {

        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateSignInButtonText();
                signInButton.setVisibility(View.VISIBLE);
                connectionProgressDialog.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Swaps the button for the spinning bar while an account is chosen or a sign-in runs;
     * hideProgressDialog and the callbacks undo it.
     */
    private void showProgressDialog() {
        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                signInButton.setVisibility(View.INVISIBLE);
                connectionProgressDialog.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showGenericError() {
        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AuthUtils.showLoginErrorMessage(getActivity(), "Sorry, there was an error signing you in. Please try again");
            }
        });
    }

    /**
     * The label is read from the service's manager each time. The in-progress check comes first,
     * so a manager that is both connected and signing in shows "Signing in..."; only when neither
     * holds does it offer Google sign-in.
     */
    public void updateSignInButtonText() {
        // make sure request is performed on UIThread
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
                if (authManager.isAuthInProgress()) {
                    signInButton.setText("Signing in...");
                } else if (authManager.isConnectedToServer()) {
                    signInButton.setText("Sign Out");
                }  else {
                    signInButton.setText("Sign in with Google");
                }
            }
        });
    }

    /**
     * Each tap is logged to analytics before the sign-in or sign-out path starts.
     */
    View.OnClickListener signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.trackEventWithPrefix("Auth:", "Pressed Sign In", new JSONObject());
            signInWithGoogle();
        }
    };

    /**
     * Signs out if already connected, otherwise lets the user pick a Google account to sign in with.
     */
    public void signInWithGoogle() {
        AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
        // While a sign-in runs, a tap is only logged, so repeated taps start nothing new.
        if (authManager.isAuthInProgress()) {
            Analytics.trackEventWithPrefix("Auth:", "Pressed Sign In When Auth in Progress", new JSONObject());
        } else {
            // Registered before either branch, so both a sign-out and an account sign-in run with
            // this fragment as the manager's calling fragment.
            authManager.setCallingFragment(this);
            if (authManager.isConnectedToServer()) {
                Analytics.trackEventWithPrefix("Auth:", "Pressed Sign In When Already Connected ToServer", new JSONObject());
                signOut();
            } else {
                selectGoogleAccount();
            }
        }
    }

    private void signOut() {
        AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
        // When reached from the button's click listener this runs on the UI thread, so the label
        // is set directly rather than through runOnUiThread.
        authManager.signOut();
        signInButton.setText("Sign in with Google");
    }

    private void onGoogleAccountSelected(Account selectedAccount) {
        // The bar stays up until one of the listener callbacks hides it. This fragment, an
        // AuthManagerEventListener, goes to the manager along with the account.
        showProgressDialog();
        AWLog.d("Selected google account: " + selectedAccount.name + " now signing in");
        AuthManager2 authManager = CymenexService.getInstance().getAuthManager();
        authManager.signInWithAccount(selectedAccount, this);
    }

    private void selectGoogleAccount() {
        // The bar is shown before the account count is known; each branch below either hides it
        // again or keeps it for the sign-in.
        showProgressDialog();
        Account[] accounts = AuthUtils.getGoogleAccounts(getActivity());
        // Three cases: no account shows a message and restores the button, one account signs in at
        // once, and two or more open a chooser. For example, three accounts log num_accounts 3 and
        // list three names.
        if (accounts.length == 0) {
            Analytics.trackEventWithPrefix("Auth:", "No Google Account on Device", new JSONObject());
            AuthUtils.showLoginErrorMessage(getActivity(), "You don't have any Google+ accounts stored on your device. Please add a Google+ account and try again");
            hideProgressDialog();
        } else if (accounts.length == 1) {
            Analytics.trackEventWithPrefix("Auth:", "Single Account on Device", new JSONObject());
            onGoogleAccountSelected(accounts[0]);
        } else {
            final JSONObject data = new JSONObject();
            try {
                data.put("num_accounts", accounts.length);
            } catch (JSONException e) {
                // A failed put is only logged; the analytics event is still sent without the
                // count.
                AWException.log(e);
            }
            Analytics.trackEventWithPrefix("Auth:", "Multiple Accounts on Device", data);
            // select account
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle("Choose an Account");
            // Not cancelable, so the user leaves only through Cancel, which hides the bar, or by
            // picking an account, which starts the sign-in.
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AWLog.d("negtive account selection");
                    Analytics.trackEventWithPrefix("Auth:", "Canceled Google Account Selector", data);
                    hideProgressDialog();
                }
            });
            // Accounts are fetched again on click and indexed by the tapped position. This
            // requires getGoogleAccountNames to return the names in the same order and number as
            // getGoogleAccounts.
            builder.setItems(AuthUtils.getGoogleAccountNames(getActivity()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Account[] accounts = AuthUtils.getGoogleAccounts(getActivity());
                    Analytics.trackEventWithPrefix("Auth:", "Selected Account", data);
                    onGoogleAccountSelected(accounts[which]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        AuthFragment2.ErrorDialogFragment dialogFragment = new AuthFragment2.ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // ErrorDialogFragment is created by the framework through its no-argument constructor, so
        // the host reaches it through this static field instead of a constructor argument.
        ErrorDialogFragment.delegate = parentActivity;

        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * A fragment to display an error dialog
     */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Shared by every instance of the class; set by showErrorDialog just before show and
         * cleared in onDismiss.
         */
        private static AuthFragmentDelegate delegate;

        /**
         * The framework needs this public no-argument constructor to recreate the dialog; its data
         * arrives only through the arguments bundle.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Google Play services builds the dialog for the error code;
            // REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT is the request code of any resolution activity
            // it starts.
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), AuthManager2.REQUEST_RESOLVE_ERROR_GOOGLEAPICLIENT);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // This runs on every dismissal, whether or not the user acted on the dialog, and lets
            // the delegate go. A dialog restored after the process was restarted has none and
            // tells the service's auth manager, the one every host hands out.
            (delegate != null ? delegate.getAuthManager() : CymenexService.getInstance().getAuthManager()).onErrorDialogDismissed();
            delegate = null;
            super.onDismiss(dialog);
        }
    }
}
