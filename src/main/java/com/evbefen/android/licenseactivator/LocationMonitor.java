package com.evbefen.android.licenseactivator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide store of the last ten fixes per provider. The listener appends on the main looper,
 * so waitForLocation must run on another thread or no fix can arrive while it sleeps.
 */
public final class LocationMonitor {
	private final String TAG = "LocationMonitor";
	private final int MAX_HISTORY_SIZE = 10;
	private final int MIN_HISTORY_SIZE = 0;
	private final int FIFTEEN_MINUTES_MS = (1000 * 60 * 15);
	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, which fits in int arithmetic before widening to long.
	 */
	private final long TWO_HOURS_MS = (1000 * 60 * 60 * 2);
	/**
	 * Fix times are stored as text in this pattern and parsed back with it. The trailing zone
	 * offset lets the parse recover the exact instant.
	 */
	private final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

	private static LocationMonitor instance = null;
	private LocationManager locationManager = null;
	private LocationUpdateListener listener = null;

	private List<List<String>> networkHistory = new ArrayList<List<String>>();
	private List<List<String>> gpsHistory = new ArrayList<List<String>>();

	private LocationMonitor() {
	}

	public static LocationMonitor getInstance() {
		if (instance == null) {
			instance = new LocationMonitor();
		}
		return instance;
	}

	/**
	 * Must precede requestLocationUpdates and waitForLocation, which do nothing and return false
	 * until both fields are set. Repeat calls keep the first manager.
	 */
	public final void initialize(Context context) {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		if (listener == null) {
			listener = new LocationUpdateListener();
		}
	}

	/**
	 * Requests one fix from each provider, with callbacks on the main looper. If the network
	 * request throws, the GPS request is still made.
	 */
	public final void requestLocationUpdates(Context context) {
		if (isReady()) {
			try {
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, context.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e(TAG, "Exception " + e.toString());
			}
			try {
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, context.getMainLooper());
			} catch (SecurityException e) {
				Log.e(TAG, "Exception " + e.toString());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Exception " + e.toString());
			}
		}
	}

	// wait to get location information, blocked mode
	public final boolean waitForLocation(Context context){
		// Returns false before initialize, without either location permission, or with both
		// providers off. It only waits for fixes and never requests them itself, and it drops the
		// requests still pending once the wait ends.
		boolean bRet = false;
		boolean bAllow = false;
		long nWaitTime = 0;
		
		if (isReady() == false) {
			return false;
		}
			
		int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		int coarsePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		
		if ((perm != PackageManager.PERMISSION_GRANTED) && (coarsePerm != PackageManager.PERMISSION_GRANTED)) {
			return false;
		}
		
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			bAllow = true;
		}
		
		if (bAllow == false) {
			return false;
		}
		
		// wait up to 20 seconds for a recent gps or network fix
		long time = SystemClock.elapsedRealtime();
		// elapsedRealtime is monotonic, so wall-clock changes cannot stretch the 20 s limit.
		// Polling is every 100 ms. An interrupt ends the wait and stays set for the caller.
		while (hasRecentGpsFix() == false && hasRecentNetworkFix() == false 
				&& nWaitTime < 20000) {
			try{
				Thread.sleep(100);
			} catch(InterruptedException ex) {
				new StringBuilder("Exception ").append(ex.toString());
				Thread.currentThread().interrupt();
				break;
			}
			nWaitTime = SystemClock.elapsedRealtime() - time; 
		}
		// The wait is over: requests still pending, such as GPS indoors, are dropped.
		locationManager.removeUpdates(listener);
		
		// True only when a recent fix is there when the wait ends.
		bRet = hasRecentGpsFix() || hasRecentNetworkFix();
		
		return bRet;
	}
	
	// true if the latest gps fix is less than two hours old
	private synchronized boolean hasRecentGpsFix() {
		// Only the newest entry is checked. An empty history or an unparsable timestamp gives
		// false.
		boolean bRet = false;
		if (gpsHistory.size() > 0) {
			List<String> currGps = gpsHistory.get(gpsHistory.size() - 1);
			try {
				SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
				Date date = df.parse(currGps.get(0));
				Date now = new Date();
				long diff = now.getTime() - date.getTime();

				// A fix time ahead of the device clock gives a negative diff and still counts as
				// recent.
				if (diff < TWO_HOURS_MS) {
					bRet = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception " + e.toString());
				bRet = false;
			}
		}

		return bRet;
	}

	private synchronized boolean hasRecentNetworkFix() {
		boolean bRet = false;
		if (networkHistory.size() > 0) {
			List<String> currGps = networkHistory.get(networkHistory.size() - 1);
			try {
				SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
				Date date = df.parse(currGps.get(0));
				Date now = new Date();
				long diff = now.getTime() - date.getTime();

				if (diff < TWO_HOURS_MS) {
					bRet = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception " + e.toString());
				bRet = false;
			}
		}
		return bRet;
	}
	
	/**
	 * Returns the live list, not a copy. GPS is preferred when its newest fix is recent; otherwise
	 * the network list is returned, even when stale or empty.
	 */
	public final List<List<String>> getLocationHistory() {
		List<List<String>> dubList = null;

		if (hasRecentGpsFix())
			dubList = gpsHistory;
		else
			dubList = networkHistory;

		return dubList;
	}

	private boolean isReady() {
		boolean bRet = false;
		if (locationManager != null && listener != null) {
			bRet = true;
		}

		return bRet;
	}

	final class LocationUpdateListener implements LocationListener {
		public final void onLocationChanged(Location loc) {
			List<String> tmpList = new ArrayList<String>();

			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
			Date date = new Date(loc.getTime());
			tmpList.add(df.format(date));

			// Each entry is [time, longitude, latitude, altitude]. Numbers are formatted to two
			// decimals in the default locale, so some locales write "10,50".
			tmpList.add(String.format(Locale.getDefault(), "%.2f", loc.getLongitude()));
			tmpList.add(String.format(Locale.getDefault(), "%.2f", loc.getLatitude()));
			tmpList.add(String.format(Locale.getDefault(), "%.2f", loc.getAltitude()));

			// Fixes from any other provider are dropped. The lists change under the monitor's lock,
			// which the waiting thread's reads take too.
			synchronized (LocationMonitor.this) {
				if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
					// FIFO capped at ten: the eleventh fix evicts index 0 first.
					if (networkHistory.size() == MAX_HISTORY_SIZE) {
						networkHistory.remove(MIN_HISTORY_SIZE);
					}
					networkHistory.add(tmpList);
				} else if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					if (gpsHistory.size() == MAX_HISTORY_SIZE) {
						gpsHistory.remove(MIN_HISTORY_SIZE);
					}
					gpsHistory.add(tmpList);
				}
			}

			new StringBuilder("onLocationChanged>>time=").append(tmpList.get(0));
		}

		public final void onStatusChanged(String provider, int status, Bundle extras) {}

		public final void onProviderEnabled(String provider) {}

		public final void onProviderDisabled(String provider) {}
	}
}
