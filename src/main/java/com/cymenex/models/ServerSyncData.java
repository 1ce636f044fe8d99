/*
 * Parses the server's sync JSON into a required app version, a user state, and lists of use cases
 * and notifications. The "type" of each entry names a class in com.cymenex.models, which is loaded
 * by reflection and built through its (Context, JSONObject) constructor from the entry's
 * "metadata". Types in the filter lists are skipped, as are expired use cases and any entry that
 * fails to build. A failure outside the per-entry handlers marks the object invalid, readable
 * through isValid; the lists may then be null or partly filled.
 */
package com.cymenex.models;

import android.content.Context;

import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSyncData
{
    String rawSyncResult;

    /**
     * Entries whose type appears in these lists are skipped during parsing and never instantiated.
     */
    private static List<String> useCasesToFilter;
    private static List<String> notificationsToFilter;

    static
    {
        // The double-brace form creates an anonymous ArrayList subclass and fills it in its
        // instance initializer.
        useCasesToFilter = new ArrayList<String>() {{
            add("SMSUseCase");
            add("EmailUseCase");
            add("ForecastUseCase");
        }};

        notificationsToFilter = new ArrayList<String>(){{
            add("SMSNotification");
            add("EmailNotification");
        }};
    }

    /**
     * These stay 0 and null when "requiredVersion" is absent. If only "code" is missing, optInt
     * also yields 0.
     */
    public int minAndroidVersionCode;
    public String minAndroidVersionName;
    public UserState userState;
    public ArrayList<UseCase> useCases;
    public ArrayList<Notification> notifications;

    /**
     * Set to true at the start of construction and reset to false only when an exception escapes
     * the per-entry handlers, for example when rawSyncResult is not a JSON object.
     */
    boolean valid = false;

    public ServerSyncData(Context ctx, String rawSyncResult)
    {
        this.rawSyncResult = rawSyncResult;
        valid = true;

        try
        {
            JSONObject syncJson = new JSONObject(rawSyncResult);

            JSONObject rawVersion = syncJson.optJSONObject("requiredVersion");
            if(rawVersion != null)
            {
                minAndroidVersionCode = rawVersion.optInt("code");
                minAndroidVersionName = rawVersion.optString("name");
            }

            JSONObject rawUserState = syncJson.optJSONObject("userState");
            if(rawUserState != null) {
                userState = new UserState(rawUserState);
            }
            else {
                // A missing "userState" yields a default UserState, so the field is set whenever
                // parsing gets past the JSON root.
                userState = new UserState();
            }

            useCases = new ArrayList<UseCase>();
            JSONArray jUsecases = syncJson.optJSONArray("useCases");
            if(jUsecases != null)
            {
                for(int i = 0; i < jUsecases.length(); i++)
                {
                    // Each entry has its own try block. A bad entry (missing type or metadata,
                    // unknown class, no matching public constructor, or a class that is not a
                    // UseCase) is logged with the raw JSON and skipped, and the remaining entries
                    // still load.
                    try {
                        JSONObject jUseCase = jUsecases.getJSONObject(i);
                        String jUseCaseType = jUseCase.getString("type");
                        if (!useCasesToFilter.contains(jUseCaseType)) {
                            // A type "X" loads com.cymenex.models.X, which must expose a public
                            // (Context, JSONObject) constructor for getConstructor to find it.
                            String className = "com.cymenex.models." + jUseCaseType;
                            Class<?> useCaseClass = Class.forName(className);
                            Constructor<?> ctor = useCaseClass.getConstructor(Context.class, JSONObject.class);
                            UseCase useCaseInstance = (UseCase) ctor.newInstance(ctx, jUseCase.getJSONObject("metadata"));
                            // Expired use cases are dropped here, at parse time.
                            if (!useCaseInstance.isExpired()) {
                                useCases.add(useCaseInstance);
                            }
                        }
                    }
                    catch (Exception e){
                        AWException.logWithMessage(e, "json", rawSyncResult);
                        AWLog.e("Exception in use case. Skipping");
                    }
                }
            }

            notifications = new ArrayList<Notification>();
            JSONArray jNotifications = syncJson.optJSONArray("notifications");
            if(jNotifications != null)
            {
                for(int i = 0; i < jNotifications.length(); i++)
                {
                    try {
                        JSONObject jNotification = jNotifications.getJSONObject(i);
                        String jNotificationType = jNotification.getString("type");
                        if (!notificationsToFilter.contains(jNotificationType)) {
                            String className = "com.cymenex.models." + jNotificationType;
                            Class<?> notificationClass = Class.forName(className);
                            Constructor<?> ctor = notificationClass.getConstructor(Context.class, JSONObject.class);
                            Notification notif = (Notification) ctor.newInstance(ctx, jNotification.getJSONObject("metadata"));
                            // Unlike use cases, notifications are added without any expiry check.
                            notifications.add(notif);
                        }
                    }
                    catch (Exception e){
                        AWException.logWithMessage(e, "json", rawSyncResult);
                        AWLog.e("Exception in notification. Skipping");
                    }
                }
            }
        }
        catch(Exception e)
        {
            AWException.log(e);
            // Because earlier steps may have completed, fields assigned before the failure keep
            // their values.
            valid = false;
        }
    }

    public void clearNotifications() {
        // Requires that parsing reached the notifications section; otherwise notifications is
        // still null.
        notifications.clear();
    }

    public boolean isValid()
    {
        return valid;
    }

    public ArrayList<UseCase> getUseCases(){
        // Returns the field itself, so changes made by the caller affect this object's list.
        return useCases;
    }
}
