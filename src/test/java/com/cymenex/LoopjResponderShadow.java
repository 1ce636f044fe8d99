package com.cymenex;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * loopj 1.4.4's ResponderHandler holds the app's response handler only weakly, so a garbage
 * collection between the end of a request and the main looper's turn drops the answer unseen
 * (fixed upstream in 1.4.5, which the app cannot use). The harness runs the main looper in
 * steps, which makes that window wide; this keeps the handler as long as its messages are queued.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class LoopjResponderShadow {
	@RealObject
	private Handler real;
	@SuppressWarnings("unused")
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
		Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
