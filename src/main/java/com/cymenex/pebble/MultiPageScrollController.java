/*
 * Shows a list of pages one at a time in a single watch window. setPages links each page back to
 * this controller and builds the window for the first page. createWindow rebuilds the whole window
 * from curPageIndex and curPage: a page counter bar, the current page's scrollable content, an
 * optional preview of the following page, and listeners that call changePage when the watch asks
 * for the next or previous page. Page updates and page changes both rebuild the window and pass it
 * to ControllerStack.updateController, so the index and current page must be set before
 * createWindow runs.
 */
package com.cymenex.pebble;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.FrameAnimationAction;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.InputEvent;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.RemoteEventListener;
import com.cymenex.UIStructs.ScrollLayer;
import com.cymenex.UIStructs.SetInputLevelAction;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.settings.AWSettings;
import com.cymenex.util.AWLog;

import java.util.ArrayList;

public class MultiPageScrollController extends Controller {

	protected ArrayList<Page> pages = new ArrayList<Page>();
	protected Page curPage;
	protected int curPageIndex;
	protected ColorScheme colorScheme;

	public MultiPageScrollController(ColorScheme colorScheme) {
		super();
		this.colorScheme = colorScheme;
	}

	public ArrayList<Page> getPages() {
		return pages;
	}

	/**
	 * The list must be non-empty, since index 0 is read without a check, and the window is built
	 * at once, so the list must be complete before this call.
	 */
	public void setPages(Context ctx, ArrayList<Page> pages) {
		this.pages = pages;
		// Setup controller on pages
		for (Page page : pages) {
			page.setMultiPageScrollController(this);
		}
		curPageIndex = 0;
		curPage = pages.get(curPageIndex);
		createWindow(ctx);
	}


	/**
	 * Each call builds a new Window for curPage and installs it with setWindow, registering every
	 * listener and action again on that new window.
	 */
	public void createWindow(final Context ctx) {

		Window win = new Window();
		win.setBackgroundColor(colorScheme.backgroundColor);

		// Create status bar layer
		Layer statusBar = createPaginationStatusBar(ctx);
		win.addLayer(statusBar);

		// Create layer just under status bar with clipping to prevent overdraw
		Layer viewAreaLayer = new Layer(Rect.getScreenRectUnderBar());
		viewAreaLayer.setClips(true);

		// Create layer for animating while loading
		Layer containerLayer = new Layer(new Rect(0, 0, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT * 2));
		viewAreaLayer.addChild(containerLayer);

		// Create scrolllayer
		ScrollLayer scrollLayer = new ScrollLayer(Rect.getScreenRectWithBar());
		containerLayer.addChild(scrollLayer);
		scrollLayer.setFlag(Layer.LayerFlag.STACK_CHILDREN, true);

		// Create contents
		Layer contentLayer = curPage.createContentLayer(colorScheme);
		scrollLayer.addChild(contentLayer);
		// Create padding area at the bottom
		contentLayer.setVerticalPadding((byte) 5);

		// Add viewarea layer after scrollLayer has been set up
		win.addLayer(viewAreaLayer);

		// Hit bottom listener
		final Event hitBottomEvent = new Event(Event.EventType.SCROLL_LAYER_HIT_BOTTOM, scrollLayer.getLayerId());
		// The listener is bound to the page this window was built for, not to whatever curPage
		// holds when the event arrives.
		final Page callbackPage = curPage;
		RemoteEventListener hitBottomListener = new RemoteEventListener(hitBottomEvent) {
			public void trigger() {
				callbackPage.onHitBottom();
			}
		};
		win.addRemoteEventListener(hitBottomListener);


		// Add next page layer
		if (pages.size() > curPageIndex + 1) {
			Page nextPage = pages.get(curPageIndex + 1);

			Event stopHighlightEvent = new Event(Event.EventType.SCROLL_LAYER_LEFT_BOTTOM, scrollLayer.getLayerId());
			final Event requestNextEvent = new Event(Event.EventType.SCROLL_LAYER_REQUEST_NEXT, scrollLayer.getLayerId());

			scrollLayer.setHasNextPage(true);
			// The preview gets the hit-bottom event to start its highlight and the left-bottom and
			// request-next events to stop it. A null result adds only the hasNextPage flag.
			Layer nextPageLayer = nextPage.createPreviewLayer(colorScheme, win, hitBottomEvent, new Event[]{stopHighlightEvent, requestNextEvent});

			if (nextPageLayer != null) {
				// Places the preview directly below the content: content at y 0 with height 200
				// puts the preview at y 200, with the sum cast to short.
				nextPageLayer.getRect().y = (short) (contentLayer.getRect().y + contentLayer.getRect().height);
				scrollLayer.addChild(nextPageLayer);

				// Add loading indicator as the next screen
				TextLayer loadingLayer = new TextLayer(new Rect(0, 182, PebbleConstants.SCREEN_WIDTH, 50), TextLayer.Font.GOTHIC_18_BOLD, "Loading...");
				loadingLayer.setTextColor(Color.BLACK);
				loadingLayer.setTextAlignment(TextLayer.TextAlignment.CENTER);
				containerLayer.addChild(loadingLayer);

				// Captures the index at build time so changePage can drop a request that arrives
				// after the page already changed.
				final int curPageBeforeEvent = curPageIndex;

				RemoteEventListener requestNextListener = new RemoteEventListener(requestNextEvent) {
					public void trigger() {
						onRequestNextPage(ctx, curPageBeforeEvent);
					}
				};
				win.addRemoteEventListener(requestNextListener);

				// Perform the frame animation
				FrameAnimationAction scrollToLoadingAnim = new FrameAnimationAction(requestNextEvent, containerLayer.getLayerId(), (short) 0, (short) 750, new Rect(0, -102, PebbleConstants.SCREEN_WIDTH, PebbleConstants.SCREEN_HEIGHT * 2));
				// The slide animation and the input-disable action fire on the same request-next
				// event that drives the listener above.
				win.addEventAction(scrollToLoadingAnim);
				// Disable input
				SetInputLevelAction disableInputAction = new SetInputLevelAction(requestNextEvent, InputEvent.InputLevel.DISABLED.value());
				win.addEventAction(disableInputAction);
			}
		}
		// Going back adds only a listener, with no preview or loading animation.
		if (curPageIndex > 0) {
			scrollLayer.setHasPrevPage(true);

			final int curPageBeforeEvent = curPageIndex;

			// Handle prev page request
			Event requestPrevEvent = new Event(Event.EventType.SCROLL_LAYER_REQUEST_PREV, scrollLayer.getLayerId());
			RemoteEventListener requestPrevListener = new RemoteEventListener(requestPrevEvent) {
				public void trigger() {
					onRequestPrevPage(ctx, curPageBeforeEvent);
				}
			};
			win.addRemoteEventListener(requestPrevListener);

		}

		// Call page's onCreate, in case the page wants to do any setup on the window
		curPage.onCreate(ctx, win);

		setWindow(win);
	}

	/**
	 * Updates from any other page, including the one shown as a preview, are ignored.
	 */
	public void onPageUpdated(Context ctx, Page updatedPage) {
		// Only do something if message comes from curPage
		if (updatedPage == curPage) {
			// Create a new window and update the controller with it
			createWindow(ctx);
			ControllerStack.updateController(ctx, this, true);
		}
	}

	public Layer createPaginationStatusBar(Context ctx) {

		Layer statusBar = new Layer(Rect.getSystemBarRect());
		statusBar.setInverted(true);

		// Pagination text
		// Add 1 since page index starts at 0
		String title = (curPageIndex + 1) + "/" + pages.size();
		TextLayer titleLayer = new TextLayer(new Rect(0, -2, PebbleConstants.SCREEN_WIDTH, 16), TextLayer.Font.GOTHIC_14, title);
		titleLayer.setTextAlignment(TextLayer.TextAlignment.CENTER);
		titleLayer.setTextColor(Color.WHITE);
		titleLayer.setBackgroundColor(Color.CLEAR);
		statusBar.addChild(titleLayer);

		// Watch app versions below 13 get no connection indicator. When added, it starts hidden.
		if (AWSettings.getCurrentPebbleAppVersion(ctx) >= 13) {
			// No connection indicator
			ImageLayer connectionLayer = new ImageLayer(new Rect(124, 3, 0, 0), "no-connection-indicator.png");
			connectionLayer.setVisible(false);
			connectionLayer.setNoConnectionIndicator(true);
			statusBar.addChild(connectionLayer);
		}

		return statusBar;
	}

	public void changePage(Context ctx, int oldPageIndex, int pageChange) {
		// Each rejected request is only logged. For example, at index 0 a change of -1 gives -1 <
		// 0 and is dropped, and a stale index is dropped whatever its direction.
		if (curPageIndex != oldPageIndex) {
			AWLog.e("Received onRequestPrev/NextPage for old page");
		} else if (curPageIndex + pageChange < 0) {
			AWLog.e("Received onRequestPrevPage for page <= 0");
		} else if (curPageIndex + pageChange >= pages.size()) {
			AWLog.e("Received onRequestNextPage for last page");
		} else {
			curPageIndex += pageChange;
			curPage = pages.get(curPageIndex);
			createWindow(ctx);
			ControllerStack.updateController(ctx, this, true);

			// Runs only after the new window has been handed to the controller stack.
			onChangedPage(pageChange);
		}
	}

	private void onRequestNextPage(Context ctx, int oldPageIndex) {
		changePage(ctx, oldPageIndex, 1);
	}

	private void onRequestPrevPage(Context ctx, int oldPageIndex) {
		changePage(ctx, oldPageIndex, -1);
	}

	/**
	 * Empty hook for subclasses, called only after a successful change, with +1 or -1.
	 */
	public void onChangedPage(int pageChange) { }

	public void gotoNextPage(Context ctx) {
		if (curPageIndex < pages.size() - 1) {
			changePage(ctx, curPageIndex, 1);
		}
	}

	/**
	 * On the last page, this pops back to the controller below this one, or closes the watch app
	 * when there is none.
	 */
	public void gotoNextPageOrClose(Context ctx) {
		if (curPageIndex < pages.size() - 1) {
			changePage(ctx, curPageIndex, 1);
		} else {
			// No next page, close controller
			Controller prevController = ControllerStack.getControllerUnderController(this);
			if (prevController != null) {
				// Go to previous controller
				ControllerStack.popToController(ControllerStack.storedContext, prevController.getControllerId(), false);
			} else {
				// Close windowstack
				PebbleIO.closeWatchApp(ctx);
			}
		}
	}
}
