/*
 * Stand-in for the ad SDK's AdListener (an ad service, not rebuilt here): the callbacks that the
 * SDK makes to the app. Nothing calls them by itself; a test plays the ad server through
 * AdView.getAdListener().
 */
package com.dotandmedia.android.sdk;

public interface AdListener {
	void handleRequest(String url);

	boolean onAdSkippedByFreq();

	void onAdReLoadedByRefresh();

	boolean onClose();

	void onConfigurationLoaded();

	void onCreateEvent();

	boolean onExpand();

	boolean onOpen();

	void onOrientationProperties();

	void onPlayVideo();

	boolean onResize();

	void onNoAdv();

	void onLoadError(boolean responseFlag);

	void onNotifySoundOn();

	void onNotifySoundOff();
}
