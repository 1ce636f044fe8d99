package com.cymenex.background;

import android.os.Handler;
import android.os.Looper;

import com.cymenex.models.EmailData;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.EmailAccountSettings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Runs one mail listener per enabled e-mail account while the service is signed in, and feeds
 * their unread mail to the watch's e-mail use case. Made as a field of CymenexService, before the
 * service has a Context, so nothing here touches one before start().
 */
public class MailService {

	private CymenexService cymenexService;
	private ArrayList<AbstractMailListener> listeners = new ArrayList<AbstractMailListener>();
	private boolean started = false;
	private Handler mainHandler;

	public MailService(CymenexService service) {
		this.cymenexService = service;
	}

	/**
	 * Gmail accounts sign in with the Google account's token; every other type with user name and
	 * password.
	 */
	public static AbstractMailListener createListener(MailService service, EmailAccountSettings accountSettings) {
		if ("Gmail".equals(accountSettings.accountType)) {
			return new GmailListener(service, accountSettings);
		}
		return new IMAPPasswordMailListener(service, accountSettings);
	}

	/**
	 * Called on every change of the sign-in state; only the first call after a stop starts the
	 * listeners.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		updateListeners();
	}

	public synchronized void stop() {
		if (!started) {
			return;
		}
		started = false;
		for (AbstractMailListener listener : listeners) {
			listener.stop();
		}
		listeners = new ArrayList<AbstractMailListener>();
		onEmailChanged(new ArrayList<EmailData>());
	}

	/**
	 * The stored accounts changed: listeners of accounts whose settings are unchanged go on, the
	 * others are stopped or made anew.
	 */
	public synchronized void notifySettingsChanged() {
		if (started) {
			updateListeners();
		}
	}

	private void updateListeners() {
		Gson gson = new Gson();
		ArrayList<AbstractMailListener> oldListeners = listeners;
		listeners = new ArrayList<AbstractMailListener>();

		for (EmailAccountSettings account : AWSettings.getEmailAccounts(cymenexService)) {
			if (!account.enabled) {
				continue;
			}
			String snapshot = gson.toJson(account);
			AbstractMailListener listener = null;
			for (AbstractMailListener oldListener : oldListeners) {
				if (snapshot.equals(oldListener.settingsSnapshot)) {
					listener = oldListener;
					break;
				}
			}
			if (listener != null) {
				oldListeners.remove(listener);
				listener.accountSettings = account;
			} else {
				listener = createListener(this, account);
				listener.settingsSnapshot = snapshot;
				listener.start();
			}
			listeners.add(listener);
		}

		for (AbstractMailListener oldListener : oldListeners) {
			oldListener.stop();
		}
		if (!oldListeners.isEmpty()) {
			onEmailChanged(new ArrayList<EmailData>());
		}
	}

	public synchronized void filterSettingsChanged() {
		for (AbstractMailListener listener : listeners) {
			listener.filterSettingsChanged();
			listener.refreshNow();
		}
	}

	/**
	 * Status of the listener of the account at this index of AWSettings.getEmailAccounts. An
	 * account without a running listener counts as disconnected.
	 */
	public synchronized AbstractMailListener.Status getListenerStatus(int accountIndex) {
		EmailAccountSettings account = AWSettings.getEmailAccount(cymenexService, accountIndex);
		for (AbstractMailListener listener : listeners) {
			if (listener.accountSettings == account) {
				return listener.getStatus();
			}
		}
		return AbstractMailListener.Status.Disconnected;
	}

	/**
	 * Unread mail of all accounts, newest first.
	 */
	public synchronized List<EmailData> getRecentEmail() {
		ArrayList<EmailData> recent = new ArrayList<EmailData>();
		for (AbstractMailListener listener : listeners) {
			recent.addAll(listener.getEmails());
		}
		Collections.sort(recent, new Comparator<EmailData>() {
			@Override
			public int compare(EmailData a, EmailData b) {
				return Long.compare(b.timestamp, a.timestamp);
			}
		});
		return recent;
	}

	/**
	 * Called by a listener on its own thread; the use case is told on the main thread.
	 */
	void onEmailChanged(final List<EmailData> arrived) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				cymenexService.getPebbleManager().getEmailUseCase().emailsChanged(getRecentEmail(), arrived);
			}
		});
	}

	public void markRead(EmailData email, AbstractMailListener.SimpleActionCB cb) {
		AbstractMailListener listener = findListener(email);
		if (listener == null) {
			cb.finished(false);
		} else {
			listener.markRead(email, cb);
		}
	}

	public void archive(EmailData email, AbstractMailListener.SimpleActionCB cb) {
		AbstractMailListener listener = findListener(email);
		if (listener == null) {
			cb.finished(false);
		} else {
			listener.archive(email, cb);
		}
	}

	public void trash(EmailData email, AbstractMailListener.SimpleActionCB cb) {
		AbstractMailListener listener = findListener(email);
		if (listener == null) {
			cb.finished(false);
		} else {
			listener.trash(email, cb);
		}
	}

	public void star(EmailData email, AbstractMailListener.SimpleActionCB cb) {
		AbstractMailListener listener = findListener(email);
		if (listener == null) {
			cb.finished(false);
		} else {
			listener.star(email, cb);
		}
	}

	private synchronized AbstractMailListener findListener(EmailData email) {
		for (AbstractMailListener listener : listeners) {
			if (listener.getAccountKey().equals(email.account)) {
				return listener;
			}
		}
		return null;
	}

	public synchronized String getDebugStatus() {
		String status = started ? "Started, " + listeners.size() + " listeners\n" : "Stopped\n";
		for (AbstractMailListener listener : listeners) {
			status += listener.getDebugStatus() + "\n";
		}
		return status;
	}
}
