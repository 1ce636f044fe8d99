/*
 * Keeps a static, ordered list of tutorial hints shown on app screens. Each Step pairs a message
 * with a local broadcast action that completes it and a Condition that decides whether the hint
 * applies now. init drops steps whose names are already stored as completed.
 * getTutorialStepForScreen returns the first remaining step for a screen whose condition holds.
 * activate registers the step for its completion broadcast and returns its message. When that
 * broadcast arrives, the listener is notified, the name is stored, the receiver is unregistered
 * and the step is removed from the list.
 */
package com.cymenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.settings.EmailAccountSettings;

import java.util.ArrayList;

/**
 * Displays instructions to help users not miss helpful functionality.
 *
 */
public class AWTutorial
{
    /**
     * Actions for local broadcasts; a step completes only when a broadcast with exactly its action
     * is sent through LocalBroadcastManager.
     */
    public static final String BROADCAST_ADDED_FAVORITE_CONTACT = "tutorialAddedFavoriteContact";
    public static final String BROADCAST_ADDED_EMAIL_ACCOUNT = "tutorialAddedEmailAccount";
    public static final String BROADCAST_OPENED_EMAIL_ACCOUNT = "tutorialOpenedEmailAccount";
	public static final String BROADCAST_OPENED_HELP_US_IMPROVE = "tutorialHelpUsImprove";
    public static final String BROADCAST_OPENED_ALERTS = "tutorialOpenedAlerts";
	public static final String BROADCAST_TOGGLED_CYMENEX_WATCH_FACE = "tutorialToggledCymenexWatchFace";

	public enum Screen
	{
		SCREEN_MAIN
	}

	/**
	 * Each shown implementation catches every exception while reading settings and returns false,
	 * so a failed read hides the step instead of crashing.
	 */
	public static abstract class Condition
	{
		public abstract boolean shouldShow(Context c);
	}

	/**
	 * Each step is its own receiver, so deactivate must receive the same instance that activate
	 * registered.
	 */
	public static class Step extends BroadcastReceiver
	{
        String name;
		Screen screen;
		String message;
		String completedBroadcast;
		Condition condition;
        TutorialStepListener listener;

		/**
		 * A step with a null completion broadcast is never registered, so only a direct
		 * markStepDone call can complete it.
		 */
		public String activate(Context c, TutorialStepListener listener)
		{
            this.listener = listener;
			if (completedBroadcast != null)
				LocalBroadcastManager.getInstance(c).registerReceiver(this, new IntentFilter(completedBroadcast));
			return message;
		}

		public void deactivate(Context c)
		{
			LocalBroadcastManager.getInstance(c).unregisterReceiver(this);
		}

		public Step(String name, Screen screen, String message, String completedBroadcast, Condition condition)
		{
            this.name = name;
			this.screen = screen;
			this.message = message;
			this.completedBroadcast = completedBroadcast;
			this.condition = condition;
		}

        public void clearListener()
        {
            listener = null;
        }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (completedBroadcast.equals(intent.getAction()))
            {
                // The listener is notified before markStepDone removes the step, so it still sees
                // the step in the list.
                if (listener != null)
                    listener.onTutorialStepCompleted(this);
                markStepDone(context, this);
            }
		}
	}

	/**
	 * List order is the priority order: getTutorialStepForScreen returns the earliest matching
	 * step.
	 */
	private static ArrayList<Step> tutorialSteps = new ArrayList<Step>();
    /**
     * Static, so completed steps are filtered out only once per process, even if init is called
     * again.
     */
    private static boolean initialized = false;

	static {
		// This hint shows while the general setting useWatchFace is true.
		tutorialSteps.add(new Step("useNotificationsOnly", Screen.SCREEN_MAIN, "Combine Cymenex notifications with any watch face! See General -> \"Use Cymenex Watch Face\"", BROADCAST_TOGGLED_CYMENEX_WATCH_FACE, new Condition() {
			@Override
			public boolean shouldShow(Context ctx) {
				try {
					return AWUserSettings.getGeneralSettings().useWatchFace;
				} catch (Exception e) {
					return false;
				}
			}

		}));
		tutorialSteps.add(new Step("addFavorites", Screen.SCREEN_MAIN, "Add favorite contacts under SMS/Outbound to send SMS with a few taps", BROADCAST_ADDED_FAVORITE_CONTACT, new Condition()
                {
                    @Override
                    public boolean shouldShow(Context ctx) {
                        try
                        {
                            // Shown only while no favorite contacts are stored.
                            return (AWSettings.getSmsSettings(ctx).quickContacts.size() == 0);
                        }catch (Exception e) {
							return false;
						}
                    }
                }));
        tutorialSteps.add(new Step("addEmailFilters", Screen.SCREEN_MAIN, "Select an email account under Email to filter it by labels", BROADCAST_OPENED_EMAIL_ACCOUNT, new Condition()
                {
                    @Override
                    public boolean shouldShow(Context ctx) {
                        try
                        {
                            // Only the first email account is checked; with no accounts, get(0)
                            // throws, the exception is caught and the step stays hidden.
                            return (AWSettings.getEmailAccounts(ctx).get(0).filter.mode == EmailAccountSettings.EmailFilter.EmailWhiteListMode.AllowAll);
                        }catch (Exception e) {
							return false;
						}
                    }
                }));
        tutorialSteps.add(new Step("addEmailAccounts", Screen.SCREEN_MAIN, "Select Email then + to add email accounts", BROADCAST_ADDED_EMAIL_ACCOUNT, new Condition()
                {
                    @Override
                    public boolean shouldShow(Context ctx) {
                        try
                        {
                            // Shown while zero or one email accounts exist.
                            return (AWSettings.getEmailAccounts(ctx).size() < 2);
                        }catch (Exception e) {
							return false;
						}
                    }
                }));
		tutorialSteps.add(new Step("configureVibration", Screen.SCREEN_MAIN, "Customize vibrations and set do-not-disturb hours under Alerts", BROADCAST_OPENED_ALERTS, new Condition()
		{
			@Override
			public boolean shouldShow(Context ctx)
			{
				try
				{
                    // Shown while do-not-disturb is disabled.
                    return (!AWUserSettings.getNotificationSettings().doNotDisturb.enabled);
                } catch (Exception e) {
                }
                return false;
            }
        }));
        tutorialSteps.add(new Step("helpUsImprove", Screen.SCREEN_MAIN, "You can help make Cymenex better! Select SMS/Help Us Improve! to find out more", BROADCAST_OPENED_HELP_US_IMPROVE, new Condition()
		{
			@Override
			public boolean shouldShow(Context ctx)
			{
				try
				{
					// Shown until the user has made the choice about sharing SMS.
					return (!AWSettings.getHasChosenToShareSMS(ctx));
				} catch (Exception e) {
				}
				return false;
			}
		}));
	}

    public static void init(Context c)
    {
        if (!initialized)
        {
            // initialize step statuses
            initialized = true;
            ArrayList<String> completedTutorials = AWSettings.getCompletedTutorials(c);
            // The inner loop runs backwards so that remove(i) does not shift entries not yet
            // checked; every step with the stored name is removed.
            for (String tutorialName : completedTutorials)
                for (int i = tutorialSteps.size() - 1; i >= 0; i--)
                    if (tutorialSteps.get(i).name.equals(tutorialName))
						tutorialSteps.remove(i);
        }
    }

    /**
     * Persists the name first so the step stays filtered out after a restart, then unregisters the
     * receiver and drops the step from the list.
     */
    public static void markStepDone(Context ctx, Step step)
    {
        AWSettings.storeCompletedTutorial(ctx, step.name);
        step.deactivate(ctx);
        tutorialSteps.remove(step);
    }

	public static Step getTutorialStepForScreen(Context ctx, Screen screen)
	{
		// Conditions are evaluated in list order only until the first match; null means no step
		// applies to this screen.
		for (Step tutorialStep : tutorialSteps)
			if (tutorialStep.screen == screen && tutorialStep.condition.shouldShow(ctx))
				return tutorialStep;
		return null;
	}

    public interface TutorialStepListener
    {
        void onTutorialStepCompleted(Step step);
    }
}
