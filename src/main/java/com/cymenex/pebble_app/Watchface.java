/*
 * Builds the home-screen watch window from a list of use cases and keeps it current as cards
 * expire, the phone battery changes and pagination-select messages arrive from the watch.
 * createWindow first drops expired use cases. If none remain, it shows a full-screen time header.
 * Otherwise it shows a smaller time header above an inverted pagination strip with one card page
 * per use case, a row of icons and a sliding carrot marker. Event actions registered on the window
 * move the carrot and toggle icon labels on the watch, while remote listeners call onChangedPage
 * so startPage and the carrot's position on the phone match.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.UIStructs.Color;
import com.cymenex.UIStructs.Controller;
import com.cymenex.UIStructs.ControllerStack;
import com.cymenex.UIStructs.Event;
import com.cymenex.UIStructs.FrameAnimationAction;
import com.cymenex.UIStructs.ImageLayer;
import com.cymenex.UIStructs.Layer;
import com.cymenex.UIStructs.PaginationChangedPageEvent;
import com.cymenex.UIStructs.PaginationLayer;
import com.cymenex.UIStructs.PaginationSelectPageEvent;
import com.cymenex.UIStructs.PushLoadingWindowAction;
import com.cymenex.UIStructs.Rect;
import com.cymenex.UIStructs.RemoteEventListener;
import com.cymenex.UIStructs.SetVisibleAction;
import com.cymenex.UIStructs.TextLayer;
import com.cymenex.UIStructs.Window;
import com.cymenex.models.UseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.InMessage;
import com.cymenex.pebble.PaginationSelectInMessage;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Watchface extends Controller {

	/**
	 * Held by whichever time header createWindow built last, so battery changes reach the header
	 * now on screen.
	 */
	public interface TimeHeaderInterface {
		void onPhoneBatteryLevelChanged(int phoneBatteryLevel);
	}
	
	ColorScheme primaryColor = new ColorScheme(Color.BLACK);
	ColorScheme secondaryColor = new ColorScheme(Color.WHITE);
	
	TimeHeaderInterface timeHeaderInterface;
	
	public Watchface(Context ctx, ArrayList<UseCase> useCases) {
		this.useCases = useCases;
		createWindow(ctx);
	}
	
	/**
	 * Replaces the list and rebuilds the window, but does not call
	 * ControllerStack.updateController itself, unlike onCardExpired.
	 */
	public void update(Context ctx, ArrayList<UseCase> useCases) {
		this.useCases = useCases;
		createWindow(ctx);
	}
	
	/**
	 * Walks backwards so a removal never shifts an index still to be visited. It removes from the
	 * list object the caller passed in, since that reference is stored as is.
	 */
	private void filterExpiredUseCases() {
		if (useCases != null) {
			for (int i = useCases.size() - 1; i >= 0; i--) {
				if (useCases.get(i).isExpired()) {
					AWLog.d("Removing expired useCase: " + useCases.get(i).getClass().getSimpleName());
					useCases.remove(i);
				}
			}
		}
	}
	
	/**
	 * Cards from an earlier build are no longer in cards, so their expiry triggers no rebuild.
	 */
	public void onCardExpired(Context ctx, Card card) {
		if (cards.contains(card)) {
			createWindow(ctx);
			ControllerStack.updateController(ctx, this, false);
		}
	}
	
	public void onPhoneBatteryLevelChanged(Context c, int phoneBatteryLevel) {
		if (timeHeaderInterface != null) {
			timeHeaderInterface.onPhoneBatteryLevelChanged(phoneBatteryLevel);
			if (ControllerStack.containsController(this)) {
				ControllerStack.updateController(c, this, false);
			}
		}
	}
	
	/**
	 * One per page. iconLayer and iconTextLayer stay null when the card has no icon or no label
	 * text.
	 */
	class AnimTarget {
		String useCaseName;
		Layer iconLayer;
		TextLayer iconTextLayer;
		
		AnimTarget() { }
		
		AnimTarget(String useCaseName, Layer iconLayer, TextLayer iconTextLayer) {
			this.useCaseName = useCaseName;
			this.iconLayer = iconLayer;
			this.iconTextLayer = iconTextLayer;
		}
	}
	/**
	 * After a build with use cases, useCases, cards and animTargets line up index by index,
	 * because a use case whose card fails is removed from useCases.
	 */
	ArrayList<UseCase> useCases;
	ArrayList<Card> cards;
	ArrayList<AnimTarget> animTargets;
	PaginationLayer paginationLayer;
	Layer carrot;
	
	public void createWindow(final Context ctx) {
		filterExpiredUseCases();
		Window win = new Window();
		setWindow(win);
		
		win.setBackgroundColor(Color.BLACK);
		
		if (useCases == null || useCases.size() == 0) {
			FullScreenTimeHeader timeHeader = new FullScreenTimeHeader(ctx, primaryColor);
			timeHeaderInterface = timeHeader;
			win.addLayer(timeHeader.getRootLayer());
		} else {
		
			TimeHeader timeHeader = new TimeHeader(ctx, primaryColor);
			timeHeaderInterface = timeHeader;
			win.addLayer(timeHeader.getRootLayer());
			
			// Covers the same 144x84 area from y=84 (28*3) as the pagination layer below.
			Layer inverter = new Layer(new Rect(0, 28*3, 144, 28 * 3));
			inverter.setInverted(true);
			win.addLayer(inverter);

			final int carrotWidth = 20;
			final int carrotHeight = 9;
			final int ICON_START_X = 10;

			// The carrot sits at y=75 (25*3) and is 9 tall, so it ends exactly at y=84, the top of
			// the strip.
			carrot = new ImageLayer(new Rect(ICON_START_X, 25 * 3, carrotWidth, carrotHeight), "carrot.png");
			win.addLayer(carrot);

			paginationLayer = new PaginationLayer(new Rect(0, 28 * 3, 144, 28 * 3));
			
			// Cards from the previous build are told they are destroyed before the list is
			// replaced.
			if (cards != null) {
				for (Card card : cards) {
					card.onDestroyed();
				}
			}
			cards = new ArrayList<Card>();
			animTargets = new ArrayList<AnimTarget>();
			for (int i = 0; i < useCases.size(); i++) {
				final UseCase useCase = useCases.get(i);
				Card card;
				try {
					card = useCase.getCard(ctx, secondaryColor, this);
					if (card == null) {
						throw new NullPointerException("Null card from UseCase " + useCase.getClass().getName());
					}
				} catch (Exception e) {
					AWException.log(e);
					useCases.remove(i);
					i--;
					continue;
				}
				cards.add(card);
				
				paginationLayer.addPageLayer(card);
				
				AnimTarget animTarget = new AnimTarget();
				animTargets.add(animTarget);
				
				animTarget.useCaseName = useCase.getClass().getName();
				
				if (card.isSelectable()) {
					// Because failed use cases were removed, i equals this card's page index in
					// the pagination layer.
					PaginationSelectPageEvent selectTriggerEvent = new PaginationSelectPageEvent(paginationLayer.getLayerId(), i);
					PushLoadingWindowAction loadingAction = new PushLoadingWindowAction(selectTriggerEvent, true, card.getLoadingMessage(), null, false);
					win.addEventAction(loadingAction);
				}
				
				final String icon = card.getIconUri();
				if (icon != null) {
					// Icons sit 32 px apart from x=10: page 0 at 10, page 1 at 42, page 2 at 74.
					ImageLayer iconLayer = new ImageLayer(new Rect(ICON_START_X + i*32, 52, 0, 0), icon);
					primaryColor.apply(iconLayer);
					win.addLayer(iconLayer);
					
					animTarget.iconLayer = iconLayer;
					
					String iconText = card.getWatchfaceIconText();
					if (iconText != null) {
						// The label box is 24 wide, starts 2 px left of the icon and sits 14 px
						// below its top.
						TextLayer iconTextLayer = new TextLayer(new Rect(iconLayer.getRect().x - 2, iconLayer.getRect().y + 14, 24, 15), TextLayer.Font.GOTHIC_14, iconText);
						iconTextLayer.setTextAlignment(TextLayer.TextAlignment.CENTER);
						primaryColor.apply(iconTextLayer);
						win.addLayer(iconTextLayer);
						
						animTarget.iconTextLayer = iconTextLayer;
						
						// Page 0 is shown first, so its label starts hidden, as onChangedPage does
						// for the selected page.
						if (i == 0) {
							iconTextLayer.setVisible(false);
						}
					}
				}
				
			}
			
			// On each page change the carrot slides to that page's icon (or its place, for a card
			// without one) and the page's label is hidden. When the slide stops, the labels of the
			// neighbouring pages are shown again.
			for (int i = 0; i < animTargets.size(); i++) {
				final AnimTarget animTarget = animTargets.get(i);
				final int index = i;
				PaginationChangedPageEvent triggerEvent = new PaginationChangedPageEvent(paginationLayer.getLayerId(), i);
				// For a card without an icon, the target x falls back to that page's slot, 10 +
				// i*32. The carrot's y stays the same.
				FrameAnimationAction carrotAnimAction = new FrameAnimationAction(triggerEvent, carrot.getLayerId(), (short)0, (short)250, new Rect(animTarget.iconLayer != null ? animTarget.iconLayer.getRect().x : ICON_START_X + i*32, carrot.getRect().y, carrotWidth, carrotHeight));
				win.addEventAction(carrotAnimAction);
				
				if (animTarget.iconTextLayer != null) {
					SetVisibleAction hideAction = new SetVisibleAction(triggerEvent, animTarget.iconTextLayer.getLayerId(), false);
					win.addEventAction(hideAction);
				}
				
				// Fires when this page's carrot animation stops, keyed by that animation's id.
				Event animDoneEvent = new Event(Event.EventType.ANIMATION_STOPPED, carrotAnimAction.getAnimationId());
				if (i > 0) {
					if (animTargets.get(i - 1).iconTextLayer != null) {
						SetVisibleAction showAction = new SetVisibleAction(animDoneEvent, animTargets.get(i - 1).iconTextLayer.getLayerId(), true);
						win.addEventAction(showAction);
					}
				}
				
				// useCases.size() equals animTargets.size() here because both are aligned.
				if (i < useCases.size() - 1) {
					if (animTargets.get(i + 1).iconTextLayer != null) {
						SetVisibleAction showAction = new SetVisibleAction(animDoneEvent, animTargets.get(i + 1).iconTextLayer.getLayerId(), true);
						win.addEventAction(showAction);
					}
				}
					
				final String useCaseName = animTarget.useCaseName;
				// Runs on the phone when the watch reports this page change. It records the class
				// name so a later rebuild reopens on this page, syncs state through onChangedPage
				// and logs analytics with the captured index.
				RemoteEventListener paginationListener = new RemoteEventListener(triggerEvent) {
												
					@Override
					public void trigger() {
						lastSelectedPageType = useCaseName;
						onChangedPage(useCaseName);
						JSONObject eventProperties = new JSONObject();
						try {
							eventProperties.put("card_type", useCaseName);
							eventProperties.put("card_index", index);
						} catch (JSONException e) {
							AWException.log(e);
						}
						Analytics.incrementSuperProperty(ctx, "Pebble: Total Num Interactions", 1);
						Analytics.trackPebbleEvent("Paginated Between Cards", eventProperties);
					}
				};
				win.addRemoteEventListener(paginationListener);
			}

			win.addLayer(paginationLayer);
						
			// The last page is restored only if a use case of that class still exists. If several
			// share the class, onChangedPage runs once per match and its last matching index wins.
			if (lastSelectedPageType != null) {
				for (UseCase uc : useCases) {
					if (uc.getClass().getName().equals(lastSelectedPageType)) {
						onChangedPage(lastSelectedPageType);
					}
				}
			}
		}
	}
	
	/**
	 * Moves startPage and the carrot (when the page has an icon) to the matching page, hides that
	 * page's label and shows every other label.
	 */
	public void onChangedPage(String useCaseName) {
		// Expects animTargets to be at least as long as useCases, as createWindow leaves them.
		for (int i = 0; i < useCases.size(); i++) {
			final UseCase useCase = useCases.get(i);
			TextLayer iconTextLayer = animTargets.get(i).iconTextLayer;
			if (useCaseName.equals(useCase.getClass().getName())) {
				paginationLayer.startPage = (byte)i;
				if (animTargets.get(i).iconLayer != null) {
					// The carrot's x is changed on its Rect in place; its y stays at 75.
					carrot.getRect().x = animTargets.get(i).iconLayer.getRect().x;
				}
				if (iconTextLayer != null) {
					iconTextLayer.setVisible(false);
				}
			} else if (iconTextLayer != null) {
				iconTextLayer.setVisible(true);
			}
		}
	}
	
	/**
	 * createWindow never resets this, so the selected page type survives rebuilds.
	 */
	String lastSelectedPageType;
	
	@Override
	public void onMessageReceived(final Context c, InMessage msg) {
		super.onMessageReceived(c, msg);
		
		// An exact class check, so a subclass of PaginationSelectInMessage does not match.
		if (msg.getClass() == PaginationSelectInMessage.class) {
			PaginationSelectInMessage paginationMsg = (PaginationSelectInMessage)msg;
			// Messages for a layer id not in the current window, such as one from an earlier
			// build, are ignored.
			if (getWindow().containsLayerId(paginationMsg.layerId)) {
				try {
					// An out-of-range pageIndex throws here and ends up in the outer catch, which
					// only logs it.
					Card card = cards.get(paginationMsg.pageIndex);
					AWLog.d("PaginationSelectEvent");
					if (card.isSelectable()) {
						card.onSelected(c);
					}
					JSONObject eventProperties = new JSONObject();
					// If a put fails, both analytics calls are skipped.
					try {
						eventProperties.put("card_type", card.getClass().getSimpleName());
						eventProperties.put("card_index", paginationMsg.pageIndex);
						eventProperties.put("is_selectable", card.isSelectable());
						Analytics.incrementSuperProperty(c, "Pebble: Total Num Interactions", 1);
						Analytics.trackPebbleEvent("Selected Card", eventProperties);
					} catch (JSONException e) {
						AWException.log(e);
					}
				} catch (Exception e) {
					AWException.log(e);
				}
			}
		}
	}

}
