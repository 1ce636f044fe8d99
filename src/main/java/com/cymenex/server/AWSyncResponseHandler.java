/*
 * A callback pair for sync results, each tagged with the resource name involved.
 */
package com.cymenex.server;

public interface AWSyncResponseHandler {
	public void onSuccess(String response, String resourceName);
	public void onFailure(Throwable throwable, String resourceName);
}
