package com.cymenex.models;

import java.io.Serializable;

/**
 * One unread e-mail as the watch shows it. An e-mail is identified by its account and its IMAP
 * UID within that account's inbox, so two copies of the same mail are equal whatever else they
 * hold.
 */
public class EmailData implements Serializable {
    public String sender;
    public String subject;
    /**
     * Null until the text has been fetched from the server.
     */
    public String body;
    /**
     * Seconds since the epoch.
     */
    public long timestamp;
    /**
     * Key of the account the mail belongs to (AbstractMailListener.getAccountKey).
     */
    public String account;
    public long uidValidity;
    public long uid;

    public boolean isFullyLoaded() {
        return body != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EmailData emailData = (EmailData) o;

        return uid == emailData.uid && uidValidity == emailData.uidValidity
                && (account == null ? emailData.account == null : account.equals(emailData.account));
    }

    @Override
    public int hashCode() {
        int result = account != null ? account.hashCode() : 0;
        result = 31 * result + (int) (uidValidity ^ (uidValidity >>> 32));
        result = 31 * result + (int) (uid ^ (uid >>> 32));
        return result;
    }
}
