/*
 * Main home screen: it binds to CymenexService, opens settings screens from its buttons, and shows
 * update, rating and feedback prompts. On first resume the field cymenexService is null, so it
 * starts the splash screen for a result and binds. When the connection arrives it counts the
 * launch and records analytics, and the splash result then checks onboarding and registers for
 * auth events. Several methods dereference cymenexService, so they depend on the binding having
 * completed. The update prompts share the alertDialog field so that at most one is open at a time.
 * Incoming view intents are routed by their URI host.
 */
package com.cymenex.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.cymenex.android.R;
import com.cymenex.app.AWTutorial;
import com.cymenex.app.SettingsReceiver;
import com.cymenex.app.ui.AWUIUtils;
import com.cymenex.app.ui.view.AWViewTutorial;
import com.cymenex.background.CymenexService;
import com.cymenex.config.AWConfig;
import com.cymenex.pebble.PebbleIO;
import com.cymenex.pebble_app.PebbleManager;
import com.cymenex.server.AuthEventsManager;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AWActivityCymenex extends FragmentActivity implements
		PopupMenu.OnMenuItemClickListener, AuthEventsManager.AuthManagerEventListener, AWViewTutorial.TutorialViewListener {
	
	/**
	 * Request code for the splash screen; onActivityResult matches it before running the
	 * onboarding check.
	 */
	private static final int REQUEST_CODE_SPLASH_SCREEN = 1;
	/**
	 * Launch count at which the heart prompt may appear; it is compared with ==, so the prompt is
	 * offered only while the stored count is exactly 2.
	 */
	private static final int HEART_IN_PEBBLE_STORE_LAUNCH_NUM = 2;
	/**
	 * Launch count for the rate prompt, also matched exactly, so it is offered only while the
	 * count equals 4.
	 */
	private static final int RATE_IN_PLAY_STORE_LAUNCH_NUM = 4;
	
	// Button touch tracking
	private Rect buttonTouchRect;
	
	// Alert
	AlertDialog alertDialog;
	/**
	 * Set once the heart prompt has been built in this activity instance, so it is not offered
	 * twice per instance even while the launch count still matches.
	 */
	private boolean showedHeartDialog = false;
	private boolean showedRateDialog = false;
	/**
	 * A positive button handler sets this just before the dialog closes itself; each dismiss
	 * listener reads it to tell accept from cancel, then resets it to false for the next dialog.
	 */
	private boolean alertDialogPositiveButtonSelected = false;
	/**
	 * Epoch milliseconds of the last watch-app install/update prompt; 0 means none has been shown,
	 * and the value limits that prompt to once per minute.
	 */
	long lastInstallPebbleAppPopupTime = 0;
	
	
	/**
	 * Builds a fresh popup anchored to the tapped view on each call; choices are routed to
	 * onMenuItemClick because this activity is the listener.
	 */
	public void showMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_cymenex_home, popup.getMenu());
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}
	
	/**
	 * Null until onServiceConnected runs and null again after onDestroy; onResume treats null as
	 * the signal to show the splash screen and bind.
	 */
	private CymenexService cymenexService;
	SettingsReceiver settingsReceiver = new SettingsReceiver();
	/**
	 * Connection passed to bindService in onResume and to unbindService in onDestroy, so the same
	 * instance must be used for both.
	 */
	private ServiceConnection cymenexConnection = new ServiceConnection() {

        // Runs once per successful bind, not on every resume; it stores the service instance, then
        // counts this as one app launch in both analytics and persistent settings.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to CymenexService, cast the IBinder and get the service instance
            CymenexService.LocalBinder binder = (CymenexService.LocalBinder) service;
            cymenexService = binder.getService();
        	
        	Analytics.incrementPersistentProperty("Android App Launched", 1);
        	Analytics.incrementPersistentProperty("Total Num Android App Launches", 1);
    		// The count is incremented before it is read below, so the super property and event
    		// carry a value that already includes this launch.
    		AWSettings.incrementNumAndroidAppLaunches(cymenexService);
    		
        	try {
        		final int numAndroidAppLaunches = AWSettings.getNumAndroidAppLaunches(cymenexService);
        		
        		JSONObject superProperties = new JSONObject();
				superProperties.put("Total Num Android App Launches", numAndroidAppLaunches);
				Analytics.setSuperProperties(superProperties);
        		
				JSONObject properties = new JSONObject();
				properties.put("num_android_app_launches", numAndroidAppLaunches);
				Analytics.trackEvent("Android App Launched", properties);
        		
        		final long installTime = AWSettings.getInstallDateTime(cymenexService);
        		// A stored install time of 0 is taken as never set, so only that case stamps the
        		// current epoch milliseconds and sends the first-launch event.
        		if(installTime == 0) {
        			AWSettings.setInstallDateTime(cymenexService, new Date().getTime());
        			Analytics.trackEvent("First Launch Ever", new JSONObject());
        		}
        	} catch (Exception e) {
        		// JSON or settings failures are logged and swallowed, so the service reference set
        		// above stays usable even if analytics fail.
        		AWException.log(e);
        	}
        }

        // Does nothing, so cymenexService keeps its last reference after an unexpected disconnect.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


	/**
	 * Returns true only when the availability check reports SUCCESS. A user-recoverable error
	 * shows the platform's resolution dialog and returns false. Any other error logs and finishes
	 * this activity.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    boolean supported = false;
	    
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 
	            		PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("CymenexJS", "This device is not supported.");
	            finish();
	        }
	    } else { 
	    	supported = true;
	    }
	    
	    return supported;
	}


	/**
	 * onCreate passes false, so the debug button starts hidden; passing true enables it and makes
	 * it open AWActivityDebug.
	 */
	private void setUpDebugMenu(boolean showDebugMenu) {
		Button debug_button = (Button)findViewById(R.id.btn_debug_menu);
		if (showDebugMenu) {
			debug_button.setEnabled(true);
			debug_button.setVisibility(View.VISIBLE);
			debug_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					Intent i = new Intent(getBaseContext(), AWActivityDebug.class);
					startActivity(i);
				}
			});
		} else {
			debug_button.setEnabled(false);
			// INVISIBLE keeps the button's layout space, and clearing the listener stops taps from
			// reaching the debug screen.
			debug_button.setVisibility(View.INVISIBLE);
			debug_button.setOnClickListener(null);
		}
	}
	
	
	//Listen for when user touches a button and show a color filter so they know their touch was registered
	private void addButtonImageFilters() {
		// Touch listener for the menu image button that darkens it while pressed. It returns
		// false, so the click listener set in addButtonClickListeners still receives the tap.
		View.OnTouchListener myTouchListenerDarker = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        ImageButton imageButton = (ImageButton)v;
				// Rebuilt on every event from the view's bounds in parent coordinates; all three
				// listeners share this one field, and each event overwrites it with the bounds of
				// the view being touched.
				buttonTouchRect = new Rect(v.getLeft(),
		              v.getTop(),
		              v.getRight(),
		              v.getBottom());
		        
		        // give some visual feedback
		        if (event.getAction() == MotionEvent.ACTION_DOWN)
		        {
		        	// Alpha 155 of 255 gives a black overlay of about 60% opacity while the finger
		        	// is down.
		        	imageButton.setColorFilter(Color.argb(155, 0, 0, 0)); //int is 0xAARRGGBB
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	// A fully transparent colour filter leaves the image looking as it did before
		        	// the press.
		        	imageButton.setColorFilter(Color.argb(0, 255, 255, 255)); //int is 0xAARRGGBB
		        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
		               // check if we should still register a selected click based on the location
		               // touch is ACTION_MOVE while user's finger moves on the screen
		               if(!buttonTouchRect.contains(v.getLeft() + (int)event.getX(),
		                     v.getTop() + (int)event.getY()))
		               {
		            	   // The event position is relative to the view, so adding left/top moves
		            	   // it into the parent coordinates of the rect. Example: bounds 100..200
		            	   // by 50..90 with a touch at x=120 gives 220, which is outside, so the
		            	   // tint is cleared once the finger slides off.
		            	   imageButton.setColorFilter(Color.argb(0, 255, 255, 255)); //int is 0xAARRGGBB
		               }
		         }
				// False lets the view's own touch handling go on, which keeps click delivery and
				// the pressed state working.
				return false;
			}
		};
		ImageButton imgbtn_cymenex_menu = (ImageButton)findViewById(R.id.btn_cymenex_menu);
		imgbtn_cymenex_menu.setOnTouchListener(myTouchListenerDarker);
		
		

		// Same as the darker listener, but the press tint is a faint white overlay; it is shared
		// by the six settings image buttons below.
		View.OnTouchListener myTouchListenerLighter = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        ImageButton imageButton = (ImageButton)v;
				buttonTouchRect = new Rect(v.getLeft(),
		              v.getTop(),
		              v.getRight(),
		              v.getBottom());
		        
		        // give some visual feedback
		        if (event.getAction() == MotionEvent.ACTION_DOWN)
		        {
		        	// Alpha 35 of 255 is about 14% white, a lighter cue that suits these icons.
		        	imageButton.setColorFilter(Color.argb(35, 255, 255, 255)); //int is 0xAARRGGBB
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	imageButton.setColorFilter(Color.argb(0, 255, 255, 255)); //int is 0xAARRGGBB
		        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
		               // check if we should still register a selected click based on the location
		               // touch is ACTION_MOVE while user's finger moves on the screen
		               if(!buttonTouchRect.contains(v.getLeft() + (int)event.getX(),
		                     v.getTop() + (int)event.getY()))
		               {
		            	   imageButton.setColorFilter(Color.argb(0, 255, 255, 255)); //int is 0xAARRGGBB
		               }
		         }
				return false;
			}
		};
		
		ImageButton imgbtn_alerts = (ImageButton)findViewById(R.id.btn_alerts);
		imgbtn_alerts.setOnTouchListener(myTouchListenerLighter);
		ImageButton imgbtn_sms = (ImageButton)findViewById(R.id.btn_sms);
		imgbtn_sms.setOnTouchListener(myTouchListenerLighter);
		ImageButton imgbtn_calendar = (ImageButton)findViewById(R.id.btn_calendar);
		imgbtn_calendar.setOnTouchListener(myTouchListenerLighter);
		ImageButton imgbtn_email = (ImageButton)findViewById(R.id.btn_email);
		imgbtn_email.setOnTouchListener(myTouchListenerLighter);
		ImageButton imgbtn_weather = (ImageButton)findViewById(R.id.btn_weather);
		imgbtn_weather.setOnTouchListener(myTouchListenerLighter);
		ImageButton imgbtn_general = (ImageButton)findViewById(R.id.btn_general);
		imgbtn_general.setOnTouchListener(myTouchListenerLighter);
		
		
		
		// Variant for a plain Button: it tints the background drawable instead of the image, since
		// a Button has no image colour filter.
		View.OnTouchListener myTouchListenerLight = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        Button btn = (Button)v;
				buttonTouchRect = new Rect(v.getLeft(),
		              v.getTop(),
		              v.getRight(),
		              v.getBottom());
		        
		        // give some visual feedback
		        if (event.getAction() == MotionEvent.ACTION_DOWN)
		        {
		            // MULTIPLY blends the translucent white into the background drawable; it is
		            // removed again on release or when the finger leaves the bounds.
		            btn.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(35, 255, 255, 255), PorterDuff.Mode.MULTIPLY)); //int is 0xAARRGGBB
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		            btn.getBackground().setColorFilter(null);
		        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
		               // check if we should still register a selected click based on the location
		               // touch is ACTION_MOVE while user's finger moves on the screen
		               if(!buttonTouchRect.contains(v.getLeft() + (int)event.getX(),
		                     v.getTop() + (int)event.getY()))
		               {
		                  btn.getBackground().setColorFilter(null);
		               }
		         }
				return false;
			}
		};
		// Besides the touch tint, the feedback button gets the bold typeface from AWUIUtils here.
		Button btn_improve = (Button)findViewById(R.id.btn_improve);
		btn_improve.setOnTouchListener(myTouchListenerLight);
		btn_improve.setTypeface(AWUIUtils.getRobotoBold(this));
	}


	/**
	 * Runs the command as a child process and collects its standard output, ending each line with
	 * CRLF. If starting or reading the process throws IOException, it returns an error string
	 * naming the command instead of partial output.
	 */
	private String createLogString(String shellCommand) {
	    StringBuilder out = new StringBuilder();
	    try {
	        Process process = Runtime.getRuntime().exec(shellCommand);
	        BufferedReader bufferedReader = new BufferedReader(
	                new InputStreamReader(process.getInputStream()));

	        String line ;
	        // Reads until end of stream, which comes when the process closes its output, for
	        // example when a dump-and-exit logcat finishes.
	        while ((line = bufferedReader.readLine()) != null) {
	            out.append(line);
	            out.append("\r\n");
	        }
	        bufferedReader.close();
	        // Destroying the process after reading ensures the child does not linger once the
	        // output has been captured.
	        process.destroy();

	        return out.toString();
	    } catch (IOException e) {
	        AWException.log(e);
	    }
	    return "ERROR GRABBING LOGS WITH " + shellCommand;
	}
	

	/**
	 * Builds a plain-text bug report of device info, app versions, mail service status and two
	 * logcat dumps. It writes the report to the service's app-specific external files directory
	 * and returns a file URI. It returns null when an IOException occurs, and it needs
	 * cymenexService to be bound.
	 */
	private Uri createLogFile(String fileName) {
		Uri uriFile = null;
		try {
			String debug_log = "------- Model & version info -----------\n";
			debug_log = debug_log + String.format("Manufacturer: %s\nModel: %s\nVersion: %s\n", 
					Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
			debug_log = debug_log + "Pebble app version: " + AWSettings.getCurrentPebbleAppVersion(this);
			debug_log = debug_log + "\nAndroid app version: " + AWSettings.getCurrentAndroidAppVersion();
			
			
			debug_log = debug_log + "\n\n\n------- MailService status -----------\n";
			// A missing mail service is reported as text rather than skipped, so the report always
			// contains this section.
			if(cymenexService.getMailService() == null) {
				debug_log = debug_log + "cymenexService.getMailService() == null";
			} else {
				debug_log = debug_log + cymenexService.getMailService().getDebugStatus();
			}
			debug_log = debug_log + "\n\n\n------- ALL: -v time -d *:DE -----------\n";
			// Each createLogString call blocks until its logcat dump completes, so this method
			// should not run where a long stall matters.
			debug_log = debug_log + createLogString("logcat -v time -d *:DE");
			debug_log = debug_log + "\n\n\n\n\n\n\n\n\n\n\"------- CymenexJS: -v time -d -s CymenexJS -----------\n";
			debug_log = debug_log + createLogString("logcat -v time -d -s CymenexJS");
			
			// Passing null asks for the root of the app-specific external files directory;
			// createNewFile leaves an existing file in place, and the stream then overwrites it.
			File root = cymenexService.getExternalFilesDir(null);
			File logFile = new File(root, fileName);
			logFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(logFile);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
			myOutWriter.append(debug_log);

			myOutWriter.close();
			fOut.close();
			
			// Only reached after both writers close without error, so callers get either a
			// complete file's URI or null.
			uriFile = Uri.fromFile(logFile);
		} catch (IOException e) {
			AWException.log(e);
		}
		
		return uriFile;
	}
	
	/**
	 * Wires each home button. The six settings buttons all open AWActivitySettings and differ only
	 * in the layout key and title they pass. The menu button opens the popup, and the feedback
	 * button shows a two-choice dialog.
	 */
	private void addButtonClickListeners() {
		ImageButton imgbtn_cymenex_menu = (ImageButton)findViewById(R.id.btn_cymenex_menu);
		imgbtn_cymenex_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				showMenu(v);
			}
		});
		
		
		ImageButton imgbtn_alerts = (ImageButton)findViewById(R.id.btn_alerts);
		imgbtn_alerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the alerts layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				// AWActivitySettings reads these two extras to pick which settings layout to
				// inflate and what title to show.
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_ALERTS);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Alerts");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		ImageButton imgbtn_sms = (ImageButton)findViewById(R.id.btn_sms);
		imgbtn_sms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the SMS replies layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_SMS_REPLIES);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Replies");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		ImageButton imgbtn_calendar = (ImageButton)findViewById(R.id.btn_calendar);
		imgbtn_calendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the calendar layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_CALENDAR);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Calendar");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		ImageButton imgbtn_email = (ImageButton)findViewById(R.id.btn_email);
		imgbtn_email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the e-mail layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_EMAILS);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "E-Mail");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		ImageButton imgbtn_weather = (ImageButton)findViewById(R.id.btn_weather);
		imgbtn_weather.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the weather layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_WEATHER);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "Weather");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		ImageButton imgbtn_general = (ImageButton)findViewById(R.id.btn_general);
		imgbtn_general.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				//Load the settings activity with the general layout
				Intent intent = new Intent(AWActivityCymenex.this, AWActivitySettings.class);
				
				Bundle b = new Bundle();
			    b.putString(AWActivitySettings.KEY_SETTINGS_LAYOUT, AWActivitySettings.SETTINGS_LAYOUT_GENERAL);
			    b.putString(AWActivitySettings.KEY_SETTINGS_TITLE, "General");
			    intent.putExtras(b);
			    
				startActivity(intent);
			}
		});
		
		// Tracks the click and asks the service to log debugging info before the choice dialog
		// appears, so this needs cymenexService to be bound.
		Button btn_improve = (Button)findViewById(R.id.btn_improve);
		btn_improve.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.trackEvent("Provide Feedback Clicked", new JSONObject());
				cymenexService.logDebuggingInfo();
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(AWActivityCymenex.this);
		        builder.setTitle("What would you like to do?");
		        CharSequence[] items = {"Provide feedback", "Report a bug"};
		        // Set the list of items in this dialog and a listener for when items are clicked
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	// The index follows the items array: 1 is "Report a bug", which builds and
		            	// attaches the log file, and 0 is "Provide feedback", which sends a mail
		            	// with no attachment.
		            	if(item == 1) {
		            		//Send logs by e-mail
		            		Uri bugLogUri = createLogFile("logcat.txt");
		            		
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
									Uri.fromParts("mailto","bugs@mail.example", null));
							// If writing the log failed, createLogFile returned null and the mail
							// is sent without an attachment.
							if(bugLogUri != null) {
								emailIntent.putExtra(Intent.EXTRA_STREAM, bugLogUri);
							}
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bug report");
							emailIntent.putExtra(Intent.EXTRA_TEXT, "");

							AWActivityCymenex.this.startActivity(Intent.createChooser(emailIntent, ""));
		            	} else {
		            		//Send feedback        		
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
									Uri.fromParts("mailto","feedback@mail.example", null));
							// The chooser lets the user pick a mail app; the feedback branch sets
							// an empty subject and no body or attachment.
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

							AWActivityCymenex.this.startActivity(Intent.createChooser(emailIntent, ""));
		            	}
		            }
		        });

		        AlertDialog feedbackDialog = builder.create();
		        feedbackDialog.show();
			}
		});
	}


	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Order matters: the tutorial state is initialised first, and the layout must be set before
	 * the setup helpers, because they look up views with findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AWTutorial.init(this);
		
		// Initialize layout
		setContentView(R.layout.activity_cymenex_main);
		// Called with false, so release screens start with the debug button hidden.
		setUpDebugMenu(false);
		addButtonImageFilters();
		addButtonClickListeners();
		
		// The result is not used here; an unrecoverable result already finishes the activity
		// inside the call.
		checkPlayServices();
		
		Log.d("CymenexJS", "Server URL: https://api.service.example/");
		
		// Handles the intent that started the activity; later intents delivered to this instance
		// arrive through onNewIntent.
		handleIntent(getIntent());
	}
	
	/**
	 * Callback from AWViewTutorial once its overlay hides; invalidating the main layout forces a
	 * redraw of what the overlay covered.
	 */
	public void onTutorialViewHidden() {
		View mainView = findViewById(R.id.cymenex_main_layout);
		mainView.invalidate();
	}
	

	/**
	 * When the splash screen returns, a user who has not onboarded or has no primary account email
	 * is sent to the tutorial. In both cases this activity registers for auth events, which
	 * assumes the service is already bound.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SPLASH_SCREEN) {
			boolean onboarded = AWSettings.getHasOnBoarded(this);
			String email = AWSettings.getPrimaryAccountEmail(this);
			
			// A null or empty email counts as not onboarded even if the onboarded flag is set.
			if(!onboarded || (email == null || email.isEmpty())) {
				Log.d("CymenexJS", "Has not onboarded - Loading onboarding activity");
				
				Intent i = new Intent(this, AWActivityTutorial.class);
				startActivity(i);
			} 
			
			// The listener is removed again in onDestroy; registering without that removal would
			// keep this activity referenced by the auth manager.
			cymenexService.getAuthManager().addListener(this);
		}
	}

	
	/**
	 * Routes intents delivered to an existing instance through the same deep-link handling as
	 * onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Acts only on ACTION_VIEW intents that carry a URI with a host. It first tracks any
	 * analyticsEvent query parameter, then dispatches on the host: launch_intent opens the URI
	 * given in its intent parameter, launch_play_store opens the store page, and
	 * launch_pebble_store opens the watch app's store page.
	 */
	private void handleIntent(Intent intent) {
		final String intentAction = intent.getAction();
		final Uri intentData = intent.getData();
		final String dataHost = intentData == null ? null : intentData.getHost();
		
		// A missing URI or host ends handling here, so ordinary launcher intents do nothing.
		if (dataHost == null) return;

		if (Intent.ACTION_VIEW.equals(intentAction)) {
			
			//Log the analytics if applicable
			final String analyticsEvent = intentData.getQueryParameter("analyticsEvent");
			if(analyticsEvent != null) {
				Analytics.trackEvent(analyticsEvent, new JSONObject());
			}
			
			// Unknown hosts fall through with no action, though an analytics event in their query
			// has already been tracked.
			if ("launch_intent".equals(dataHost)) {
				String uri_for_intent = intentData.getQueryParameter("intent");
				if(uri_for_intent != null) {
					Intent intent_send = new Intent(Intent.ACTION_VIEW);
					intent_send.setData(Uri.parse(uri_for_intent));
					startActivity(intent_send);
				}
				
			} else if("launch_play_store".equals(dataHost)) {
				launchGooglePlayStorePage();
			} else if("launch_pebble_store".equals(dataHost)) {
				PebbleManager.openPebbleAppStoreToAppPage(this);
			}
		}
	}
	
	/**
	 * Marks the phone as unlocked, then either starts the splash screen and binds (first resume)
	 * or re-authenticates silently when the auth manager is neither connected nor mid-auth. It
	 * then refreshes the tutorial view and shows at most one prompt.
	 */
	@Override
	public void onResume(){
		super.onResume();

		//Update that phone is unlocked
		CymenexService.setIsPhoneUnlocked(true);
		
		//Bind to service
		if(cymenexService == null) {
			//First display splash screen
			Intent splash = new Intent(this, AWActivitySplash.class);
        	// The splash screen and the bind are started together; the splash result is handled in
        	// onActivityResult and the service reference arrives in onServiceConnected, in
        	// whichever order they finish.
        	startActivityForResult(splash, REQUEST_CODE_SPLASH_SCREEN);
        	
			// Bind service
	        Intent intent = new Intent(this, CymenexService.class);
	        bindService(intent, cymenexConnection, Context.BIND_AUTO_CREATE);
			
		} else {
			// Skipping while auth is in progress avoids starting a second authentication on top of
			// a running one.
			if(!cymenexService.getAuthManager().isConnectedToServer() && !cymenexService.getAuthManager().isAuthInProgress()){
				cymenexService.getAuthManager().silentlyAuthenticate();
			}
		}
		
		AWViewTutorial tutorialView = (AWViewTutorial) findViewById(R.id.tutorialView);
		tutorialView.update(this, AWTutorial.Screen.SCREEN_MAIN, this);
		
        // Short-circuit order decides what shows: nothing runs while a dialog is open, and the
        // watch-app check goes first. The Android update check runs only if no watch prompt was
        // shown. Analytics notifications and surveys appear only when neither update prompt was.
        if(alertDialog == null && 
        		!checkIfPebbleAppNeedsUpdate() &&
        		!checkIfAndroidAppNeedsUpdate()) {
        	try {
				//Show if available
				Analytics.showNotificationIfAvailable(this);
				Analytics.showSurveyIfAvailable(this);
        	} catch (Exception e) {
        		AWException.log(e);
        	}
        }
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	
	/**
	 * Closes any open prompt so its window does not outlive the activity, then unregisters from
	 * auth events and unbinds. It nulls the service field so a later instance knows it must bind
	 * again.
	 */
	@Override 
	protected void onDestroy() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		
		if (cymenexService != null) {
			// unbindService throws a RuntimeException such as IllegalArgumentException if the
			// connection is not registered; it is logged so super.onDestroy still runs.
			try {
				cymenexService.getAuthManager().removeListener(this);
	        	unbindService(cymenexConnection);
			} catch(RuntimeException re) {
				AWLog.d("Caught exception while trying to unbind CymenexService: " + re.toString());
				AWException.log(re);
			}
			cymenexService = null;
		}
		super.onDestroy();
	}

	  
	/**
	 * Returns true for the two handled items (sign out, install watch app) and false for any other
	 * id so the menu can treat it as unhandled; both handled items use static or service calls.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_home_logout:
				// sign out
	        	cymenexService.getAuthManager().signOut();
				break;
			case R.id.menu_home_install:
				//Install the Pebble app
				PebbleManager.installWatchApp(this);
				break;
			default:
				handled = false;
				break;
				
		}
		return handled;
	}


	/**
	 * Called by the auth manager after sign-out; it repeats the onActivityResult check and sends
	 * the user to the tutorial when the onboarded flag is false or no account email is stored.
	 */
	@Override
	public void onSignOut() {
		boolean onboarded = AWSettings.getHasOnBoarded(this);
		String email = AWSettings.getPrimaryAccountEmail(this);
		
		if(!onboarded || email == null || email.isEmpty()) {
			Log.d("CymenexJS", "Has not onboarded - Loading onboarding activity");
			
			Intent i = new Intent(this, AWActivityTutorial.class);
			startActivity(i);
		} 
	}


	@Override
	public void onAuthSucceeded(String accountName) {
	}


	/**
	 * Shows a connection-error dialog with the given message. runOnUiThread runs the code at once
	 * on the UI thread or posts it there from any other thread. This dialog is not stored in
	 * alertDialog, so it does not block the update prompts.
	 */
	@Override
	public void onAuthenticationError(final String errorMessage, ConnectionResult connectionResult) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        AlertDialog.Builder builder = new AlertDialog.Builder(
		        		new ContextThemeWrapper(AWActivityCymenex.this, 
		        				android.R.style.Theme_Holo_Light_Dialog));
		        		                  
		        builder.setTitle("Connection Error");
		        builder.setMessage("There was a problem connecting to Cymenex services. " + errorMessage);
		        builder.setPositiveButton("Try Again", new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
						// Retrying only when still disconnected avoids re-authenticating if a
						// connection was made while the dialog was open.
						if(!cymenexService.getAuthManager().isConnectedToServer()) {
							cymenexService.getAuthManager().silentlyAuthenticate();
						}
		            }
		        });
		        builder.setNegativeButton("OK", new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	dialog.dismiss();
		            }
				});
				
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		});
	}


	@Override
	public void onAuthCancelled() {
	}
	
	
	/**
	 * Offers the heart prompt only when this instance has not shown it, the user has not already
	 * accepted it, and the stored launch count is exactly 2. It returns true whenever those
	 * conditions held, even if building the dialog threw.
	 */
	private boolean checkIfShouldShowHeartInPebbleStoreDialog() {
		boolean showedDialog = false;
		
		if (!showedHeartDialog && !AWSettings.getHasChosenToHeart(this)
				&& AWSettings.getNumAndroidAppLaunches(this) == HEART_IN_PEBBLE_STORE_LAUNCH_NUM) {
			showedHeartDialog = true;
			final Activity cymenex = this;
			
			// Positive choice: it records the acceptance both in settings and as a persistent
			// analytics property, so the prompt is not offered again after acceptance, then opens
			// the store page.
			DialogInterface.OnClickListener onDialogDismiss = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					alertDialog = null;
					Analytics.trackEvent("Heart Dialog: Positive Outcome", new JSONObject());
					Analytics.setPersistentProperty("Hearted In Pebble Store", true);
					
					// Set before the dialog auto-dismisses, so the dismiss listener below skips
					// the negative-outcome event.
					alertDialogPositiveButtonSelected = true;
					AWSettings.setHasChosenToHeart(cymenex, true);
					//Launch pebble store
					PebbleManager.openPebbleAppStoreToAppPage(getBaseContext());
				}
			};
			
			try {
		        AlertDialog.Builder builder = new AlertDialog.Builder(
		        		new ContextThemeWrapper(this, 
		        				android.R.style.Theme_Holo_Light_Dialog));
		        		                  
		        builder.setTitle("Show your support");
		        builder.setMessage("Please help us by hearting Cymenex in the Pebble app store :)");
		        
		        builder.setPositiveButton("Sure", onDialogDismiss);
		        builder.setNegativeButton("Not now", null);
				
		        alertDialog = builder.create();
				
				// Every close path, including "Not now", back or tapping outside, passes through
				// here. Only a close without the positive flag counts as negative, and clearing
				// alertDialog lets the next prompt show.
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(!alertDialogPositiveButtonSelected) {
							Analytics.trackEvent("Heart Dialog: Negative Outcome", new JSONObject());
						}
						alertDialogPositiveButtonSelected = false;
						alertDialog = null;
					}
				});
				Analytics.trackEvent("Showing Heart Dialog", new JSONObject());
				alertDialog.show();
			} catch(Exception ex) {
				AWException.log(ex);
			}
        	
        	showedDialog = true;
		}
		
		return showedDialog;
	}
	

	/**
	 * Same flow as the heart prompt, keyed to an exact launch count of 4 and the
	 * has-chosen-to-rate setting. Accepting opens the Play Store page through
	 * launchGooglePlayStorePage.
	 */
	private boolean checkIfShouldShowRateInPlayStoreDialog() {
		boolean showedDialog = false;
		
		// Declining does not set the has-chosen-to-rate flag, so only the exact-count check and
		// the per-instance flag stop it from reappearing.
		if (!showedRateDialog && !AWSettings.getHasChosenToRate(this)
				&& AWSettings.getNumAndroidAppLaunches(this) == RATE_IN_PLAY_STORE_LAUNCH_NUM) {
			showedRateDialog = true;
			final Activity cymenex = this;
			
			DialogInterface.OnClickListener onDialogDismiss = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					alertDialog = null;
					
					//Mark that we chose to rate
					AWSettings.setHasChosenToRate(cymenex, true);			
					Analytics.trackEvent("Rate Dialog: Positive Outcome", new JSONObject());
					Analytics.setPersistentProperty("Rated In PlayStore", true);
					
					alertDialogPositiveButtonSelected = true;
					//Launch play store
					launchGooglePlayStorePage();
				}
			};
			
			try {
		        AlertDialog.Builder builder = new AlertDialog.Builder(
		        		new ContextThemeWrapper(this, 
		        				android.R.style.Theme_Holo_Light_Dialog));
		        		                  
		        builder.setTitle("Do you like Cymenex?");
		        builder.setMessage("Please rate Cymenex in the Google Play store. If you're feeling ambitious, write a review :)");
		        builder.setPositiveButton("Sure", onDialogDismiss);
		        builder.setNegativeButton("Not now", null);
				
		        alertDialog = builder.create();
				
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(!alertDialogPositiveButtonSelected) {
							Analytics.trackEvent("Rate Dialog: Negative Outcome", new JSONObject());
						}
						alertDialogPositiveButtonSelected = false;
						alertDialog = null;
					}
				});
				Analytics.trackEvent("Showing Rate Dialog", new JSONObject());
				alertDialog.show();
			} catch(Exception ex) {
				AWException.log(ex);
			}
        	
        	showedDialog = true;
		}
		
		return showedDialog;
	}
	
    
    /**
     * Shows an install prompt when the stored watch app version is known and below either the
     * bundled or the minimum version. It is throttled to once per minute and skipped while another
     * dialog is open. It returns true whenever it attempted to show the prompt.
     */
    private boolean checkIfPebbleAppNeedsUpdate() {
    	boolean needsUpdate = false;
    	
    	//Check if Pebble app needs to be updated
        new AWConfig(this);
        
        // Accept handler: it logs the versions involved when the service is bound, marks a
        // positive outcome so the dismiss listener stays quiet, then starts the watch app install.
        DialogInterface.OnClickListener onDialogDismiss = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				alertDialog = null;
				if (cymenexService != null) {
					final int currentAppVersion = AWSettings.getCurrentPebbleAppVersion(getBaseContext());
			        
					JSONObject json = new JSONObject();
					try {
						json.put("current_pebble_app_version", currentAppVersion);
						json.put("required_pebble_app_version", 16);
				    } catch (JSONException e) {
				    	AWException.log(e);
				    }
					Analytics.trackEvent("Pebble App Needs Update: Install Selected", json);
		        }
				
				alertDialogPositiveButtonSelected = true;
				PebbleManager.installWatchApp(getBaseContext());
			}
		};
    	
        final int currentAppVersion = AWSettings.getCurrentPebbleAppVersion(getBaseContext());
        if(currentAppVersion != -1 && (currentAppVersion < PebbleIO.getBundledPebbleAppVersion() ||
        		currentAppVersion < PebbleIO.getMinPebbleAppVersion())) {
        	
        	// Throttle example: a prompt at t=1,000,000 ms followed by a resume at t=1,030,000
        	// gives 30,000, which is not above 60,000, so nothing shows and the method returns
        	// false.
        	if(alertDialog == null && (lastInstallPebbleAppPopupTime == 0 ||
	        		new Date().getTime() - lastInstallPebbleAppPopupTime > 1000 * 60)) {
        		
        		JSONObject json = new JSONObject();
    			try {
	        		json.put("current_pebble_app_version", currentAppVersion);
	        		json.put("required_pebble_app_version", PebbleIO.getMinPebbleAppVersion());
	        		json.put("bundled_pebble_app_version", PebbleIO.getBundledPebbleAppVersion());
    			} catch (JSONException e) {
    				AWException.log(e);
    			}
        		
        		String title = "";
        		String message = "";
        		String installText = "";
        		
    			if(currentAppVersion == -1) {
    				//Pebble App is not installed
            		Analytics.trackEvent("Show Pebble App Not Installed", json);
            		
            		title = "Install The Cymenex Pebble App?";
            		message = "In order to use Cymenex you must first install Cymenex on your Pebble";
            		installText = "Install Pebble App";
            		
    			} else if(currentAppVersion < PebbleIO.getMinPebbleAppVersion()) {
            		// Below the minimum means the update is mandatory. Example: current 10 with
            		// minimum 12 and bundled 14 takes this branch, while current 13 falls to the
            		// optional branch below.
            		Analytics.trackEvent("Show Pebble App Needs Update", json);
            		
            		title = "Pebble App Update Required";
            		message = "This update is required for Cymenex to function.";
            		installText = "Install Update";
    			} else {
            		// Current is at or above the minimum but below the bundled version, so the
            		// text presents the update as optional.
            		Analytics.trackEvent("Show New Pebble App Available", json);
            		
            		title = "New Pebble App Available";
            		message = "There is a new and improved version of the Cymenex Pebble app available.";
            		installText = "Install Update";
    			}
    			
		        try {
			        AlertDialog.Builder builder = new AlertDialog.Builder(
			        		new ContextThemeWrapper(this, 
			        				android.R.style.Theme_Holo_Light_Dialog));
			        		                  
			        builder.setTitle(title);
			        builder.setMessage(message);
			        // There is only an install button, so back or an outside tap are the ways to
			        // close without installing, and they are recorded as cancel in the dismiss
			        // listener.
			        builder.setPositiveButton(installText, onDialogDismiss);
					
			        alertDialog = builder.create();
					
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(!alertDialogPositiveButtonSelected) {
								Analytics.trackEvent("Pebble App Needs Update: Cancel Selected", json);
							}
							alertDialogPositiveButtonSelected = false;
							alertDialog = null;
						}
					});
					alertDialog.show();
					// Stamped only after show() returns; if building the dialog threw, the
					// throttle is not updated, though needsUpdate is still set below.
					lastInstallPebbleAppPopupTime = new Date().getTime();
					
		        } catch(Exception ex) {
		        	AWException.log(ex);
		        }
		        needsUpdate = true;
        	}
        }
        
        return needsUpdate;
    }
    
    
    /**
     * Reads versionName from this app's package info and returns "undefined" if the package lookup
     * fails.
     */
    private String getAndroidAppVersionName() {
        String versionName = "undefined";
        PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWException.log(e);
		}
        return versionName;
    }
	
    
    /**
     * Tries the store app's market URI first. Any exception there, for example when no activity
     * handles the scheme, falls back to the web store page, and a failure of that second attempt
     * is only logged.
     */
    private void launchGooglePlayStorePage() {
    	String appPackageName = getPackageName();
    	try {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    	} catch (Exception anfe) {
    	    try {
    	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    	    } catch(Exception e) {
    			AWException.log(e);
    	    }
    	}
    }
    
    
    /**
     * Shows a mandatory-update dialog when settings report that the Android app needs an update
     * and no other dialog is open. It returns true only after the dialog was shown in this call,
     * so a repeat call while it is open returns false.
     */
    private boolean checkIfAndroidAppNeedsUpdate() {
    	boolean needsUpdate = false;
        //Check if Android app needs to be updated
        new AWConfig(this);
        
        DialogInterface.OnClickListener onDialogDismiss = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				alertDialog = null;
				
				JSONObject json = new JSONObject();
				try {
					json.put("current_android_app_version", getAndroidAppVersionName());
					json.put("required_android_app_version", AWSettings.getAndroidAppRequiredVersionName(cymenexService));
			    } catch (JSONException e) {
			    	AWException.log(e);
			    }
				Analytics.trackEvent("Android App Needs Update: Install Selected", json);
				
				alertDialogPositiveButtonSelected = true;
				launchGooglePlayStorePage();
			}
		};
    	
        
        // The flag is read from settings each time, so the prompt comes back on every resume until
        // the flag clears.
        if(AWSettings.getAndroidAppNeedsUpdate()) {
        	if(alertDialog == null) {
        		JSONObject json = new JSONObject();
        		try {
	        		json.put("current_android_app_version", getAndroidAppVersionName());
	        		json.put("required_android_app_version", AWSettings.getAndroidAppRequiredVersionName(this));
        		} catch (JSONException e) {
        			AWException.log(e);
        		}
        		Analytics.trackEvent("Show Android App Needs Update", json);
        		
		        AlertDialog.Builder builder = new AlertDialog.Builder(
		        		new ContextThemeWrapper(this, 
		        				android.R.style.Theme_Holo_Light_Dialog));
		        		                  
		        builder.setTitle("Android App Update Required");
		        builder.setMessage("Cymenex has gotten better! We rarely require updates but this one is needed " + 
		        		"to continue using Cymenex.");
		        // A single install button sends the user to the store page; there is no dismiss
		        // button, so closing any other way is counted as cancel.
		        builder.setPositiveButton("Install Update", onDialogDismiss);
				
		        alertDialog = builder.create();
				
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// alertDialog is cleared first so the next resume can show a prompt, then
						// the cancel event fires only if install was not chosen.
						alertDialog = null;
						
						if(!alertDialogPositiveButtonSelected) {
							Analytics.trackEvent("Android App Needs Update: Cancel Selected", json);
						}
						alertDialogPositiveButtonSelected = false;
					}
				});
				alertDialog.show();
				needsUpdate = true;
        	}
        }
        
        return needsUpdate;
    }
}
