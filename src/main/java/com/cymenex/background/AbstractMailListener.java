package com.cymenex.background;

import android.text.Html;

import com.cymenex.models.EmailData;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.google.common.io.ByteStreams;
import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.GmailRawTerm;
import javax.mail.search.SearchTerm;

import org.joda.time.DateTime;

/**
 * Listens to the inbox of one e-mail account on its own thread: signs in through authenticate(),
 * searches the unread mail that searchTerm() selects, reports it to the mail service, then waits
 * for the server to announce a change (IMAP IDLE) or polls. The watch's e-mail actions run on a
 * second thread against the same open inbox.
 */
public abstract class AbstractMailListener implements Runnable {

	public enum Status { Disconnected, Connecting, Connected }

	public interface SimpleActionCB {
		void finished(boolean success);
	}

	/**
	 * When true, the mail library logs the whole IMAP conversation.
	 */
	public static boolean debug = false;

	private static final int CUTOFF_DAYS = 1;
	private static final int MAX_BODY_LENGTH = 1000;
	private static final long POLL_INTERVAL = 60 * 1000;
	/**
	 * An IDLE is broken off and started again this often, which also keeps the connection alive.
	 * The read timeout must be longer.
	 */
	private static final long IDLE_RENEW_INTERVAL = 5 * 60 * 1000;
	private static final long READ_TIMEOUT = 2 * IDLE_RENEW_INTERVAL;
	private static final long CONNECTION_TIMEOUT = 30 * 1000;
	private static final long MIN_RETRY_DELAY = 30 * 1000;
	private static final long MAX_RETRY_DELAY = 30 * 60 * 1000;

	protected MailService service;
	protected EmailAccountSettings accountSettings;
	/**
	 * The account settings as they were when the mail service made this listener.
	 */
	String settingsSnapshot;

	private volatile Status status = Status.Disconnected;
	private volatile String lastError;
	private volatile boolean running = false;
	private volatile Store store;
	private volatile IMAPFolder inbox;
	private Thread thread;
	private ScheduledExecutorService actionExecutor;

	/**
	 * Unread mail, newest first. Replaced as a whole, never changed in place.
	 */
	private List<EmailData> emails = new ArrayList<EmailData>();
	/**
	 * Mail found by the first search is already there, so only later searches report arrivals.
	 */
	private boolean hasRefreshed = false;
	/**
	 * Counts actions that took mail out of the inbox. A search that overlapped one is not
	 * published, and the inbox is searched again.
	 */
	private int inboxChanges = 0;

	public AbstractMailListener(MailService service, EmailAccountSettings settings) {
		this.service = service;
		this.accountSettings = settings;
	}

	protected abstract SearchTerm searchTerm();

	protected abstract Store authenticate() throws MessagingException;

	/**
	 * Called when the account's filter changed; a subclass drops what it built from the old one.
	 */
	public void filterSettingsChanged() {
	}

	/**
	 * Only mail after this "effective" date is reported: the unread mail of today and yesterday.
	 */
	protected DateTime getCutoffDate() {
		return new DateTime().minusDays(CUTOFF_DAYS).withTimeAtStartOfDay();
	}

	protected Properties defaultProperties() {
		Properties props = new Properties();
		for (String protocol : new String[] {"imap", "imaps"}) {
			props.put("mail." + protocol + ".connectiontimeout", String.valueOf(CONNECTION_TIMEOUT));
			props.put("mail." + protocol + ".timeout", String.valueOf(READ_TIMEOUT));
			// Reading a body must not mark the mail read.
			props.put("mail." + protocol + ".peek", "true");
		}
		return props;
	}

	protected void setupDebug(Session session) {
		session.setDebug(debug);
	}

	public Status getStatus() {
		return status;
	}

	public synchronized List<EmailData> getEmails() {
		return emails;
	}

	/**
	 * Identifies the account in the EmailData it reports.
	 */
	public String getAccountKey() {
		return accountSettings.accountType + ":" + accountSettings.userName + "@" + accountSettings.host;
	}

	public String getDebugStatus() {
		return accountSettings.accountType + " " + accountSettings.userName + ": " + status
				+ (lastError != null ? " (last error: " + lastError + ")" : "")
				+ ", " + getEmails().size() + " unread";
	}

	/**
	 * Folder names of the account. Gmail keeps its system labels under a bracketed container
	 * ("[Gmail]/Starred"); they are given by their short name, as Gmail's search takes them.
	 */
	public Collection<String> getLabels() throws MessagingException {
		if (store == null || !store.isConnected()) {
			store = authenticate();
		}
		ArrayList<String> labels = new ArrayList<String>();
		for (Folder folder : store.getDefaultFolder().list("*")) {
			if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
				labels.add(folder.getFullName().replaceFirst("^\\[[^\\]]*\\]/", ""));
			}
		}
		return labels;
	}

	public void disconnect() throws MessagingException {
		if (store != null) {
			store.close();
		}
	}

	void start() {
		running = true;
		status = Status.Connecting;
		actionExecutor = Executors.newSingleThreadScheduledExecutor();
		actionExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				refreshNow();
			}
		}, IDLE_RENEW_INTERVAL, IDLE_RENEW_INTERVAL, TimeUnit.MILLISECONDS);
		thread = new Thread(this, "MailListener " + accountSettings.userName);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Closing talks to the server, so it runs on the action thread, after any queued action.
	 */
	synchronized void stop() {
		running = false;
		status = Status.Disconnected;
		thread.interrupt();
		final Store closing = store;
		actionExecutor.execute(new Runnable() {
			@Override
			public void run() {
				closeQuietly(closing);
			}
		});
		actionExecutor.shutdown();
	}

	/**
	 * Ends a poll wait or an IDLE, so the inbox is searched again at once.
	 */
	synchronized void refreshNow() {
		notifyAll();
		if (!actionExecutor.isShutdown()) {
			actionExecutor.execute(new Runnable() {
				@Override
				public void run() {
					IMAPFolder folder = inbox;
					try {
						if (folder != null && folder.isOpen()) {
							// Any command on the folder from another thread ends its IDLE.
							folder.doCommand(new IMAPFolder.ProtocolCommand() {
								@Override
								public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
									protocol.noop();
									return null;
								}
							});
						}
					} catch (MessagingException e) {
						AWLog.d("Mail refresh failed: " + e.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void run() {
		long retryDelay = MIN_RETRY_DELAY;
		while (running) {
			try {
				status = Status.Connecting;
				Store newStore = authenticate();
				IMAPFolder folder = (IMAPFolder) newStore.getFolder("INBOX");
				folder.open(Folder.READ_WRITE);
				store = newStore;
				inbox = folder;
				status = Status.Connected;
				lastError = null;
				retryDelay = MIN_RETRY_DELAY;
				boolean canIdle = ((IMAPStore) newStore).hasCapability("IDLE");

				while (running) {
					if (!refresh(folder)) {
						continue;
					}
					if (canIdle) {
						folder.idle(true);
					} else {
						synchronized (this) {
							if (running) {
								wait(POLL_INTERVAL);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// stop() interrupts; the loop ends as running is false.
			} catch (Exception e) {
				if (running) {
					lastError = e.toString();
					AWLog.e("Mail listener " + accountSettings.userName + ": " + e);
					AWException.log(e);
				}
			}

			inbox = null;
			closeQuietly(store);
			if (running) {
				status = Status.Disconnected;
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					// stop() interrupts.
				}
				retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
			}
		}
	}

	/**
	 * Searches the unread mail and reports it when it changed. Returns false when an action
	 * changed the inbox during the search, which is then not published.
	 */
	private boolean refresh(IMAPFolder folder) throws MessagingException {
		int changesBefore;
		List<EmailData> previous;
		synchronized (this) {
			changesBefore = inboxChanges;
			previous = emails;
		}

		Message[] found = search(folder, searchTerm());
		FetchProfile fetchProfile = new FetchProfile();
		fetchProfile.add(FetchProfile.Item.ENVELOPE);
		fetchProfile.add(UIDFolder.FetchProfileItem.UID);
		folder.fetch(found, fetchProfile);
		long uidValidity = folder.getUIDValidity();

		ArrayList<EmailData> unread = new ArrayList<EmailData>();
		ArrayList<EmailData> arrived = new ArrayList<EmailData>();
		// Search results come in inbox order, oldest first.
		for (int i = found.length - 1; i >= 0; i--) {
			EmailData data = createEmailData(found[i], folder.getUID(found[i]), uidValidity);
			int known = previous.indexOf(data);
			if (known >= 0 && previous.get(known).isFullyLoaded()) {
				data = previous.get(known);
			} else {
				loadBody(found[i], data);
				if (known < 0 && hasRefreshed) {
					arrived.add(data);
				}
			}
			unread.add(data);
		}

		synchronized (this) {
			if (inboxChanges != changesBefore) {
				return false;
			}
			hasRefreshed = true;
			emails = unread;
		}
		if (!unread.equals(previous) && service != null) {
			service.onEmailChanged(arrived);
		}
		return true;
	}

	/**
	 * The mail library only matches a GmailRawTerm locally, where it matches nothing, so Gmail's
	 * own search is sent to the server as X-GM-RAW.
	 */
	protected Message[] search(IMAPFolder folder, SearchTerm term) throws MessagingException {
		if (!(term instanceof GmailRawTerm)) {
			return folder.search(term);
		}
		final String rawSearch = ((GmailRawTerm) term).getRawSearchTerm();
		long[] uids = (long[]) folder.doCommand(new IMAPFolder.ProtocolCommand() {
			@Override
			public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
				Argument args = new Argument();
				args.writeAtom("CHARSET");
				args.writeAtom("UTF-8");
				args.writeAtom("X-GM-RAW");
				args.writeString(rawSearch, StandardCharsets.UTF_8);
				Response[] responses = protocol.command("UID SEARCH", args);

				ArrayList<Long> found = new ArrayList<Long>();
				for (Response response : responses) {
					if (response instanceof IMAPResponse && ((IMAPResponse) response).keyEquals("SEARCH")) {
						long uid;
						while ((uid = response.readLong()) != -1) {
							found.add(uid);
						}
					}
				}
				protocol.notifyResponseHandlers(responses);
				protocol.handleResult(responses[responses.length - 1]);

				long[] result = new long[found.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = found.get(i);
				}
				return result;
			}
		});

		// A UID that is gone by now gives null.
		ArrayList<Message> messages = new ArrayList<Message>();
		for (Message message : folder.getMessagesByUID(uids)) {
			if (message != null) {
				messages.add(message);
			}
		}
		return messages.toArray(new Message[messages.size()]);
	}

	private EmailData createEmailData(Message message, long uid, long uidValidity) throws MessagingException {
		EmailData data = new EmailData();
		data.account = getAccountKey();
		data.uidValidity = uidValidity;
		data.uid = uid;
		data.subject = message.getSubject();

		Address[] from = message.getFrom();
		if (from == null || from.length == 0) {
			data.sender = "";
		} else if (from[0] instanceof InternetAddress && ((InternetAddress) from[0]).getPersonal() != null) {
			data.sender = ((InternetAddress) from[0]).getPersonal();
		} else {
			data.sender = from[0] instanceof InternetAddress ? ((InternetAddress) from[0]).getAddress() : from[0].toString();
		}

		Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
		data.timestamp = date == null ? 0 : date.getTime() / 1000;
		return data;
	}

	/**
	 * A body that cannot be read stays null and is tried again on the next search.
	 */
	private static void loadBody(Message message, EmailData data) {
		try {
			String text = getText(message);
			text = text == null ? "" : text.trim();
			data.body = text.length() > MAX_BODY_LENGTH ? text.substring(0, MAX_BODY_LENGTH) : text;
		} catch (Exception e) {
			AWException.log(e);
		}
	}

	/**
	 * The plain text of a part; HTML is turned into text, and plain text wins over HTML in a
	 * multipart. Parts are read as bytes: the mail library's content handlers (getContent) do not
	 * load on a desktop Java runtime.
	 */
	private static String getText(Part part) throws MessagingException, IOException {
		if (part.isMimeType("text/*")) {
			String charset = new ContentType(part.getContentType()).getParameter("charset");
			byte[] bytes = ByteStreams.toByteArray(part.getInputStream());
			String text = new String(bytes, charset == null ? "US-ASCII" : MimeUtility.javaCharset(charset));
			return part.isMimeType("text/html") ? Html.fromHtml(text).toString() : text;
		}
		String text = null;
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = new MimeMultipart(part.getDataHandler().getDataSource());
			for (int i = 0; i < multipart.getCount(); i++) {
				Part child = multipart.getBodyPart(i);
				String childText = getText(child);
				if (childText != null && (text == null || child.isMimeType("text/plain"))) {
					text = childText;
					if (child.isMimeType("text/plain")) {
						break;
					}
				}
			}
		}
		return text;
	}

	void markRead(EmailData email, SimpleActionCB cb) {
		act(email, cb, true, new MessageAction() {
			@Override
			public void perform(IMAPFolder folder, Message message) throws MessagingException {
				message.setFlag(Flags.Flag.SEEN, true);
			}
		});
	}

	void star(EmailData email, SimpleActionCB cb) {
		act(email, cb, false, new MessageAction() {
			@Override
			public void perform(IMAPFolder folder, Message message) throws MessagingException {
				message.setFlag(Flags.Flag.FLAGGED, true);
			}
		});
	}

	/**
	 * Moves the mail to the archive folder the server names (\Archive, or Gmail's \All), else to
	 * "Archive", which is made when missing.
	 */
	void archive(EmailData email, SimpleActionCB cb) {
		act(email, cb, true, new MessageAction() {
			@Override
			public void perform(IMAPFolder folder, Message message) throws MessagingException {
				Folder target = findFolder("\\Archive");
				if (target == null) {
					target = findFolder("\\All");
				}
				if (target == null) {
					target = store.getFolder("Archive");
					if (!target.exists()) {
						target.create(Folder.HOLDS_MESSAGES);
					}
				}
				moveMessage(folder, message, target);
			}
		});
	}

	/**
	 * Moves the mail to the trash folder the server names (\Trash, else "Trash"); without one the
	 * mail is deleted.
	 */
	void trash(EmailData email, SimpleActionCB cb) {
		act(email, cb, true, new MessageAction() {
			@Override
			public void perform(IMAPFolder folder, Message message) throws MessagingException {
				Folder target = findFolder("\\Trash");
				if (target == null && store.getFolder("Trash").exists()) {
					target = store.getFolder("Trash");
				}
				if (target != null) {
					moveMessage(folder, message, target);
				} else {
					message.setFlag(Flags.Flag.DELETED, true);
					folder.expunge();
				}
			}
		});
	}

	private interface MessageAction {
		void perform(IMAPFolder folder, Message message) throws MessagingException;
	}

	/**
	 * Runs the action on the action thread against the open inbox. An action that takes the mail
	 * out of the unread list drops it from the reported list at once.
	 */
	private synchronized void act(final EmailData email, final SimpleActionCB cb, final boolean removesMail, final MessageAction action) {
		if (actionExecutor == null || actionExecutor.isShutdown()) {
			cb.finished(false);
			return;
		}
		actionExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					IMAPFolder folder = inbox;
					if (folder != null && folder.isOpen() && folder.getUIDValidity() == email.uidValidity) {
						Message message = folder.getMessageByUID(email.uid);
						if (message != null) {
							action.perform(folder, message);
							success = true;
						}
					}
				} catch (Exception e) {
					AWException.log(e);
				}

				if (success && removesMail) {
					ArrayList<EmailData> remaining;
					synchronized (AbstractMailListener.this) {
						inboxChanges++;
						remaining = new ArrayList<EmailData>(emails);
						remaining.remove(email);
						emails = remaining;
					}
					if (service != null) {
						service.onEmailChanged(new ArrayList<EmailData>());
					}
				}
				cb.finished(success);
			}
		});
	}

	private Folder findFolder(String attribute) throws MessagingException {
		for (Folder folder : store.getDefaultFolder().list("*")) {
			for (String folderAttribute : ((IMAPFolder) folder).getAttributes()) {
				if (folderAttribute.equalsIgnoreCase(attribute)) {
					return folder;
				}
			}
		}
		return null;
	}

	private void moveMessage(IMAPFolder folder, Message message, Folder target) throws MessagingException {
		Message[] messages = new Message[] {message};
		if (((IMAPStore) store).hasCapability("MOVE")) {
			folder.moveMessages(messages, target);
		} else {
			folder.copyMessages(messages, target);
			message.setFlag(Flags.Flag.DELETED, true);
			folder.expunge();
		}
	}

	private static void closeQuietly(Store store) {
		try {
			if (store != null) {
				store.close();
			}
		} catch (Exception e) {
			AWLog.d("Closing mail store failed: " + e.getMessage());
		}
	}
}
