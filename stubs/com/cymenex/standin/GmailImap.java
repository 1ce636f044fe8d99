/*
 * Stand-in for Gmail's IMAP server (the address GmailListener reaches through cymenex.gmail.imap.host and
 * .port): a TLS line proxy on 127.0.0.1 in front of a plain IMAP server that holds the mailbox (GreenMail in
 * the tests). Everything passes through untouched except Gmail's own search, X-GM-RAW "query", whose query
 * becomes the standard search keys for the forms GmailListener builds: in:unread (UNSEEN), after:Y/M/d
 * (SINCE d-MMM-yyyy) and label:(A|B) (KEYWORD A, ORed: a label is an IMAP keyword on the mail).
 */
package com.cymenex.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;

public class GmailImap {

	private static final Pattern RAW = Pattern.compile("X-GM-RAW \"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final ServerSocket server;
	private final int imapPort;

	/** Listens on a free port with the sockets of this TLS factory; each connection is handed to imapPort. */
	public GmailImap(int imapPort, ServerSocketFactory tls) throws IOException {
		this.imapPort = imapPort;
		server = tls.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::accept);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closed already
		}
	}

	private void accept() {
		while (true) {
			try {
				Socket client = server.accept();
				Socket imap = new Socket(InetAddress.getLoopbackAddress(), imapPort);
				daemon(() -> pipe(imap, client, false));
				daemon(() -> pipe(client, imap, true));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Copies one socket to the other line by line (IMAP ends each in CRLF), rewriting the client's X-GM-RAW. */
	private static void pipe(Socket from, Socket to, boolean fromClient) {
		try (Socket in = from; Socket out = to) {
			InputStream input = new BufferedInputStream(in.getInputStream());
			OutputStream output = out.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1) {
				line.write(b);
				if (b == '\n') {
					String text = line.toString(StandardCharsets.ISO_8859_1);
					Matcher m = RAW.matcher(text);
					if (fromClient && m.find()) {
						text = text.substring(0, m.start()) + keys(m.group(1)) + text.substring(m.end());
					}
					output.write(text.getBytes(StandardCharsets.ISO_8859_1));
					output.flush();
					line.reset();
				}
			}
		} catch (IOException e) {
			// one side closed: both go
		}
	}

	/** Gmail's query as standard IMAP search keys; a term of another form is passed on as it is. */
	static String keys(String query) {
		StringBuilder keys = new StringBuilder();
		for (String term : query.trim().split(" +")) {
			if (term.equals("in:unread")) {
				keys.append(" UNSEEN");
			} else if (term.startsWith("after:")) {
				LocalDate day = LocalDate.parse(term.substring(6), DateTimeFormatter.ofPattern("u/M/d"));
				keys.append(" SINCE ").append(day.format(DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.ENGLISH)));
			} else if (term.startsWith("label:")) {
				String[] labels = term.substring(6).replaceAll("[()]", "").split("\\|");
				for (int i = 0; i < labels.length; i++) {
					keys.append(i < labels.length - 1 ? " OR" : "").append(" KEYWORD ").append(labels[i]);
				}
			} else {
				keys.append(' ').append(term);
			}
		}
		return keys.substring(1);
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run, "GmailImap");
		t.setDaemon(true);
		t.start();
	}
}
