/*
 * Builds a multi-page scroller with one SMSPage per unread message, taken in list order. Every
 * page shares the use case's reply taxonomy root and the "user_navigation" action path.
 */
package com.cymenex.pebble_app;

import android.content.Context;

import com.cymenex.models.ReceivedSms;
import com.cymenex.models.SMSUseCase;
import com.cymenex.pebble.ColorScheme;
import com.cymenex.pebble.MultiPageScrollController;
import com.cymenex.pebble.Page;

import java.util.ArrayList;

public class SMSController extends MultiPageScrollController {
	SMSUseCase smsUseCase;

    private static final String SMS_PATH = "/user/sms";
    private static final String actionPath = "user_navigation";

	
	public SMSController(Context c, ColorScheme colorScheme, SMSUseCase smsUseCase) {
		super(colorScheme);
		
		this.smsUseCase = smsUseCase;
		
		//Create one page per unread message
		int numSMS = smsUseCase.getUnreadCount();
		
		ArrayList<Page> pages = new ArrayList<Page>(numSMS);
		
		for (int index=0; index<numSMS; index++) {
		    // If the list is null or shorter than the unread count, for example 3 unread but 2
		    // messages, the third page gets a null message instead of throwing.
		    ReceivedSms sms = smsUseCase.getMessages() == null || smsUseCase.getMessages().size() <= index ? null : (ReceivedSms)smsUseCase.getMessages().get(index);
		    
			pages.add(index, new SMSPage(c, smsUseCase, sms, smsUseCase.getRepliesRootNode(c), actionPath));
		}
		
		setPages(c, pages);	
	}
	
}
