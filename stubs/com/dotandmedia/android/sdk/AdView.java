/*
 * Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): a view that holds its
 * placement (cid, mpo, mpt), listener and log level. It asks no server, so it shows nothing and
 * no callback fires by itself.
 */
package com.dotandmedia.android.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public enum LogLevel {
		Debug
	}

	private final String cid;
	private final String mpo;
	private final String mpt;
	private AdListener adListener;
	private LogLevel logLevel;

	public AdView(Context context, String cid, String mpo, String mpt) {
		super(context);
		this.cid = cid;
		this.mpo = mpo;
		this.mpt = mpt;
	}

	public String getMpt() {
		return mpt;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	/** Would request an ad for the placement; there is no ad server here. */
	public void update() {
	}

	/** Would stop the placement's ad; there is no ad server here. */
	public void removeBanner() {
	}
}
