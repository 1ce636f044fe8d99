/*
 * Runs a four-page swipeable tutorial with a circle indicator and a sign-in button whose
 * background tint follows the current page. While the user swipes, the tint blends between the
 * colors of adjacent pages, and while the button is pressed it is darkened. Sign-in is handled by
 * an auth fragment that reports back through AuthFragmentDelegate. The auth manager comes from the
 * CymenexService singleton and also receives forwarded activity results. On success,
 * completeTutorial records onboarding, opens setup and finishes this activity.
 */
package com.cymenex.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cymenex.android.R;
import com.cymenex.app.authenticator.AuthFragment2;
import com.cymenex.app.ui.AWUIUtils;
import com.cymenex.app.ui.fragments.AWFragmentTutorialFour;
import com.cymenex.app.ui.fragments.AWFragmentTutorialOne;
import com.cymenex.app.ui.fragments.AWFragmentTutorialThree;
import com.cymenex.app.ui.fragments.AWFragmentTutorialTwo;
import com.cymenex.app.ui.view.AWViewPagerCircleIndicator;
import com.cymenex.background.CymenexService;
import com.cymenex.server.AuthManager2;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import org.json.JSONObject;

/**
 * Acts as the delegate of the auth fragment, which obtains its auth manager through getAuthManager
 * and reports the outcome through the two callbacks at the end.
 */
public class AWActivityTutorial extends FragmentActivity implements AuthFragment2.AuthFragmentDelegate {
	/**
	 * The number of tutorial pages to show.
	 */
	
	private static final int NUM_PAGES = 4;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous and next wizard steps.
	 */
	
	private ViewPager mPager;

	private RelativeLayout mMainLayout;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	
	private View mRootView;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The auth manager sees the result before super runs, and FragmentActivity's super call
		// then routes it on to any fragment that started the request.
		AWLog.d("Tutorial Activity onActivityResult");
        getAuthManager().handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reached only from authFragmentCompletedSuccessfully. The onboarded flag is saved before
	 * setup starts, and finish removes the tutorial from the back stack.
	 */
	private void completeTutorial() {
		
		AWSettings.setHasOnBoarded(this, true);
		
		Intent i = new Intent(this, AWActivitySetup.class);
		startActivity(i);

		Analytics.trackEvent("Signed In", new JSONObject());
		
		finish();
	}

	/**
	 * One tint per pager position, indexed directly by getCurrentItem and by scroll positions, so
	 * it must hold NUM_PAGES entries. It is filled by the field initializer before onCreate runs.
	 */
	private int[] mButtonColors = new int[] {
		AWUIUtils.getButtonColor1(),
		AWUIUtils.getButtonColor2(),
		AWUIUtils.getButtonColor3(),
		AWUIUtils.getButtonColor4()
	};
	/**
	 * Bounds of the touched button in its parent's coordinates, rebuilt on every touch event from
	 * the view's current left, top, right and bottom.
	 */
	private Rect mButtonTouchRect;
	
	private void addButtonImageFilters() {
		// Add view touch listener, for changing color of buttons
		View.OnTouchListener darkColorFilterTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button button = (Button)v;
				mButtonTouchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

				int position = mPager.getCurrentItem();
				int color = mButtonColors[position];

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// On press, a darker version of the current page's tint is multiplied over the
					// background.
					button.getBackground().setColorFilter(new PorterDuffColorFilter(AWUIUtils.getDarkerColor(color), PorterDuff.Mode.MULTIPLY));			
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					button.getBackground().setColorFilter(null);
					button.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));			
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// Event coordinates are relative to the button, so adding left and top moves
					// them into the parent coordinates of the rect. Example: a button at left 100,
					// top 500, right 300, bottom 580 with a touch at x 250, y -10 gives (350,
					// 490), which is above top 500, so the page tint is restored.
					if(!mButtonTouchRect.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())) {
						button.getBackground().setColorFilter(null);
						button.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));			
					}
				}

				// Returning false leaves the event unconsumed, so the button's own press and click
				// handling still runs.
				return false;
			}
		};
		
		//////////////////////////////////////////
		//  Apply touch listeners to buttons
		//////////////////////////////////////////

		Button signinButton = (Button)findViewById(R.id.auth_button);
		signinButton.setOnTouchListener(darkColorFilterTouchListener);
		signinButton.setTypeface(AWUIUtils.getRobotoBold(this));
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Inflate view
        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.activity_cymenex_tutorial);
        
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps state only for pages it destroys, so a page fragment can
        // be created again later through getItem.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        AWViewPagerCircleIndicator indicator = (AWViewPagerCircleIndicator)findViewById(R.id.pager_indicator);
        indicator.setSnap(true);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Blend the button color between the current and the next page
				if(position < mButtonColors.length - 1) {
					int fromColor = mButtonColors[position];
					int fromRed = Color.red(fromColor);
					int fromGreen = Color.green(fromColor);
					int fromBlue = Color.blue(fromColor);
					
					int toColor = mButtonColors[position + 1];
					int toRed = Color.red(toColor);
					int toGreen = Color.green(toColor);
					int toBlue = Color.blue(toColor);
					
					// Linear blend per channel, truncated toward zero. Example: red going from 200
					// to 100 at offset 0.25 gives 200 + (int)(-25.0) = 175.
					int newR = fromRed + ((int)((toRed - fromRed) * positionOffset));
					int newG = fromGreen + ((int)((toGreen - fromGreen) * positionOffset));
					int newB = fromBlue + ((int)((toBlue - fromBlue) * positionOffset));

					Button signinButton = (Button)findViewById(R.id.auth_button);
					signinButton.getBackground().setColorFilter(null);
					signinButton.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(255, newR, newG, newB), PorterDuff.Mode.MULTIPLY));			
				}
			}

			@Override
			public void onPageSelected(int position) {
				Button signinButton = (Button)findViewById(R.id.auth_button);
				signinButton.getBackground().setColorFilter(null);
				// When a page settles, the tint snaps to that page's exact color, so any rounding
				// left by the blend is discarded.
				signinButton.getBackground().setColorFilter(mButtonColors[position], PorterDuff.Mode.MULTIPLY);			
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
        mMainLayout = (RelativeLayout)findViewById(R.id.activity_tutorial);
        
        addButtonImageFilters();
        
        // Any exception while checking for the watch app is only logged, so onCreate still
        // completes.
        try {
        	if (!CymenexService.getInstance().getPebbleManager().isWatchAppInstalled())
        		CymenexService.getInstance().getPebbleManager().testIfWatchAppIsInstalled();
        }
        catch (Exception e) {
        	AWException.log(e);
        }
    }

    /**
     * Does not call super, so this activity is not finished. It is only sent behind the home
     * screen.
     */
    @Override
    public void onBackPressed() {
    	// Go to the home screen instead of the previous activity
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * A simple pager adapter that represents the tutorial page fragments, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment for the position and logs that page's analytics event each time
         * the adapter asks for it. Because ViewPager also builds the neighbouring page and this
         * adapter can rebuild destroyed ones, an event can fire before a page is seen or fire more
         * than once.
         */
        @Override
        public Fragment getItem(int position) {
        	Fragment ret = null;
            switch(position) {
	            case 0 : {
	            	ret = AWFragmentTutorialOne.create();
	            	
	            	// Track the welcome screen
	            	JSONObject properties = new JSONObject();
	            	try {
	            		// If reading the launch count fails, the error is logged and the event is
	            		// still sent without that property.
	            		int numAndroidLaunches = AWSettings.getNumAndroidAppLaunches(CymenexService.getInstance());
	            		properties.put("num_android_app_launches", numAndroidLaunches);
	            	}
	            	catch (Exception e) {
	            		AWException.log(e);
	            	}
	            	Analytics.trackEvent("Intro Screen Welcome", properties);
	            	// Only the welcome page flushes the queued analytics right away.
	            	Analytics.flush();
	            	break;
	            }
	            case 1 : {
	            	ret = AWFragmentTutorialTwo.create();
	            	Analytics.trackEvent("Intro Screen QuickReply", new JSONObject());
	            	break;
	            }
	            case 2 : {
					ret = AWFragmentTutorialThree.create();
					Analytics.trackEvent("Intro Screen SpamControl", new JSONObject());
					break;
	            }
	            case 3 : {
					ret = AWFragmentTutorialFour.create();
					Analytics.trackEvent("Intro Screen NoPhone", new JSONObject());
					break;
	            }
            }
            
            // Stays null for any position outside 0 to 3, which getCount keeps the pager from
            // requesting.
            return ret;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

	@Override
	public AuthManager2 getAuthManager() {
		// Also used by onActivityResult, so both paths reach the same auth manager from the
		// service singleton.
		return CymenexService.getInstance().getAuthManager();
	}

	@Override
	public void authFragmentCompletedSuccessfully() {
		completeTutorial();
	}

	/**
	 * Failure changes nothing here, and the user remains on the tutorial pages.
	 */
	@Override
	public void authFragmentFailedWithError() {
	}
}
