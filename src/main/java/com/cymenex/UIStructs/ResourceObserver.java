/*
 * Callback pair for asynchronous resource loading; ResourceBundle implements it for its images and
 * also reports through it to its own observer.
 */
package com.cymenex.UIStructs;

public interface ResourceObserver
{
    void onResourceLoaded(Object resource);
    void onResourceFailedLoading(Object resource);
}
