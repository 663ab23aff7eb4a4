/*
 * Process-wide singleton shared by every activity, holding the time of the last shown interstitial
 * and a flag that allows the next one.
 */
package com.pridatix.camera;

public class AdTimer {

	private static AdTimer instance = null;

	private AdTimer(){}

	public static AdTimer getInstance() {
		if(instance == null) {
			instance = new AdTimer();
		}
		return instance;
	}

	public void setLastAdTime(long lastAdTime){
		this.lastAdTime = lastAdTime;
	}

	public void setAdShown(boolean adShown){
		this.adShown = adShown;
	}

	public boolean isAdShown(){
		return adShown;
	}

	/**
	 * An ad becomes due 180,000 ms after lastAdTime, which starts at 0, so an ad is due at once.
	 */
	public boolean isAdDue(){
		boolean due = false;
		long currentAdTime = System.currentTimeMillis();
		if(currentAdTime < 0 || currentAdTime - lastAdTime < 3 * 60 * 1000){
			due = false;
		} else {
			due = true;
		}
		return due;
	}

	private long lastAdTime;
	private boolean adShown;
}
