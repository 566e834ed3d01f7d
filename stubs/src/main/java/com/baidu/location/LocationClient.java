package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location client: it hands on to Android's LocationManager (GPS only
 * when the option opens it) and, when the option asks for the address, to Geocoder. A fix
 * reaches the listeners on the main thread; one that must carry an address does so only once
 * the platform's Geocoder has given its province. No permission: no fix.
 */
public class LocationClient {
	private final Context context;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
		this.geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				if (provider.equals(LocationManager.GPS_PROVIDER) && !option.openGps) {
					continue;
				}
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					onFix(last);
				}
				if (option.scanSpan >= 1000) {
					manager.requestLocationUpdates(provider, option.scanSpan, 0, locationListener, Looper.getMainLooper());
				} else {
					manager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			// no location permission: no fix
		}
	}

	public void stop() {
		started = false;
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
	}

	private void onFix(final Location location) {
		if (!option.isNeedAddress) {
			deliver(new BDLocation(null));
			return;
		}
		if (!Geocoder.isPresent()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAdminArea() != null) {
						deliver(new BDLocation(addresses.get(0).getAdminArea()));
					}
				} catch (Exception e) {
					// no address for this fix
				}
			}
		}).start();
	}

	private void deliver(final BDLocation bdLocation) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener listener : listeners) {
						listener.onReceiveLocation(bdLocation);
					}
				}
			}
		});
	}
}
