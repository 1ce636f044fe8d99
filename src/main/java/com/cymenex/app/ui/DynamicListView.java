package com.cymenex.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of quick replies in the SMS and calendar settings layouts. Its users only set the
 * choice mode and an item click listener, so it behaves as a plain ListView; its adapter,
 * SettingsQuickReplyArrayAdapter, keeps stable ids for it. It is only made from layouts.
 */
public class DynamicListView extends ListView {

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
