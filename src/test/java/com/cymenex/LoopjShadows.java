package com.cymenex;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Two races of loopj 1.4.4 (pinned, see the plan) that lose an answer for good, and that the host
 * makes frequent: a server on the loopback answers within a millisecond, and the main looper runs
 * only when the harness steps it. Registered in robolectric.properties (loopj is instrumented).
 */
public final class LoopjShadows {
	private LoopjShadows() {
	}

	/**
	 * ResponderHandler holds the app's response handler only weakly, so a garbage collection
	 * between the end of a request and the main looper's turn drops every callback (upstream
	 * issue 453, fixed in 1.4.5). The handler is kept while its messages are queued.
	 */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
	public static class ResponderHandler {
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

	/**
	 * Every request of a client runs in the client's one HttpContext, where HttpClient keeps the
	 * request's connection: a request running beside another may pick up the other's connection
	 * after its release and fail with "Connection has been shut down", which loopj never retries
	 * (upstream issue 918). Each request gets its own context over the shared one.
	 */
	@Implements(value = AsyncHttpClient.class, isInAndroidSdk = false)
	public static class Client {
		@RealObject
		private AsyncHttpClient real;

		@Implementation
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, android.content.Context context) {
			return reflector(ClientReflector.class, real).sendRequest(client, new BasicHttpContext(httpContext), uriRequest,
					contentType, responseHandler, context);
		}
	}

	@ForType(AsyncHttpClient.class)
	interface ClientReflector {
		@Direct
		RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, android.content.Context context);
	}
}
