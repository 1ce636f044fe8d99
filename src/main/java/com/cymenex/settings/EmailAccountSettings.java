package com.cymenex.settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One e-mail account the mail service listens to. The list of accounts is serialised as a whole
 * with Gson under one preferences key (see AWSettings). The password is stored as it was typed.
 */
public class EmailAccountSettings {
    /**
     * "Gmail", "IMAP", "Outlook" or "Yahoo".
     */
    public String accountType;
    public String userName;
    public boolean enabled;
    public boolean primary;
    public String host;
    public String port;
    public String password;
    public EmailFilter filter;

    /**
     * Gson uses this constructor, so a field missing from stored JSON keeps these defaults.
     */
    public EmailAccountSettings() {
        filter = new EmailFilter();
    }

    /**
     * Which mail of the account is reported: all unread mail, or only mail with one of the
     * whitelisted labels.
     */
    public static class EmailFilter {
        public EmailWhiteListMode mode;
        public ArrayList<String> labelWhiteList;

        public EmailFilter() {
            mode = EmailWhiteListMode.AllowAll;
            labelWhiteList = new ArrayList<String>();
        }

        public static enum EmailWhiteListMode {
            AllowAll,
            AllowNone
        }
    }

    public static String createJsonArrayString(ArrayList<EmailAccountSettings> accounts) {
        Gson gson = new Gson();
        return gson.toJson(accounts);
    }

    public static ArrayList<EmailAccountSettings> fromJsonArrayString(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, new TypeToken<ArrayList<EmailAccountSettings>>(){}.getType());
    }
}
