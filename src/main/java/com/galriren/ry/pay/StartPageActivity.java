/*
 * Shows the splash layout with a three-second fade-in while two background jobs start: a config
 * request run by ConfigLoadTask, and an AMap network location request whose result is copied into
 * the AppContext application object. When the fade ends, the animation listener reads the
 * isFirstIn flag from the cft_first_pref preferences. It then posts message 1001 or 1000 to
 * handler, which opens GuideActivity or MenuActivity and finishes this screen. onPause removes
 * location updates and destroys the location manager, so a fix that arrives after the screen
 * pauses is never stored.
 */
package com.galriren.ry.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.umeng.UAScreen;

import java.util.HashMap;
import java.util.Map;

public class StartPageActivity extends Activity implements
AMapLocationListener{
    private String address = "";
    private boolean configLoaded = false;
    private LocationManagerProxy locationManager;

	/**
	 * Built as a field while the activity is constructed, so it is bound to the main thread's
	 * looper. The animation callback posts navigation messages here rather than starting the next
	 * screen directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 1000 opens the menu and 1001 opens the guide; any other code is ignored.
			switch (msg.what) {
			case 1000:
				goToMenu();
				break;
			case 1001:
				// 开始新手引导页
				goToGuide();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
        NoticeFetcher noticeFetcher = new NoticeFetcher(getApplicationContext());
        noticeFetcher.fetchNotices();

        // load config
        new ConfigLoadTask().execute("","OP00017");
        // init location and animation
        startLocationAndAnimation();
	}

    // request location and set animation
    private void startLocationAndAnimation() {
        // The location request and the fade start together, so navigation does not wait for a fix:
        // the next screen opens after 3000 ms whether or not onLocationChanged has run.
        locationManager = LocationManagerProxy.getInstance(StartPageActivity.this);
        //gps定位
        locationManager.setGpsEnable(false);
        locationManager.requestLocationData("lbs", -1, 15, StartPageActivity.this);

        // Alpha goes from 0 (invisible) to 1 (opaque) over the duration set below, and the fade is
        // applied to the start_ll view.
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(3000);// 设置动画显示时间
        View v = findViewById(R.id.start_ll);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // isFirstIn defaults to true, so when the key has never been written the guide is
                // shown; only a stored false sends the user to the menu.
                SharedPreferences preferences = getSharedPreferences(
                        "cft_first_pref", MODE_PRIVATE);
                boolean isFirstIn = preferences.getBoolean(
                        "isFirstIn", true);
                if (isFirstIn) {
                    // The 1 ms delay moves navigation out of the animation callback into a later
                    // turn of the main loop.
                    handler.sendEmptyMessageDelayed(1001, 1); // 动画结束转入引导导游
                } else {
                    handler.sendEmptyMessageDelayed(1000, 1);
                }
            }
        });
        v.startAnimation(anim);
    }

	/**
	 * Both navigation methods call finish, so the splash leaves the back stack and pressing back
	 * in the guide or menu does not return here.
	 */
	private void goToGuide() {
		Intent intent = new Intent(StartPageActivity.this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	private void goToMenu() {
		Intent intent = new Intent(StartPageActivity.this, MenuActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with UAScreen.endPage in onPause, using the same page name.
		UAScreen.startPage("StartPageActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
        // This runs on every pause, and onResume requests no new updates, so after a pause no
        // further fix reaches onLocationChanged.
        locationManager.removeUpdates(StartPageActivity.this);
        locationManager.destroy();
        UAScreen.endPage("StartPageActivity");
	}

    /* ----------For Amap Location Listener---------- */
    @Override
    public void onLocationChanged(Location arg0) {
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

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 from getAMapException is the only success case; latitude and longitude are
        // stored as decimal strings through setDeviceKey and setRegionCode. A null location or any
        // other code goes to the else branch, which logs the code (or "null") and shows a toast.
        if(amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0){
            ((AppContext) getApplicationContext()).setDeviceKey(String.valueOf(amapLocation.getLatitude()));
            ((AppContext) getApplicationContext()).setRegionCode(String.valueOf(amapLocation.getLongitude()));
            // A missing province is stored as an empty string rather than null; city, district and
            // address are stored as they come.
            if (amapLocation.getProvince() == null) {
                ((AppContext) getApplicationContext()).setAppVersion("");
            } else {
                ((AppContext) getApplicationContext()).setAppVersion(amapLocation.getProvince());
            }

            address = amapLocation.getAddress();
            ((AppContext) getApplicationContext()).setTradeSeq(amapLocation.getCity());
            ((AppContext) getApplicationContext()).setOrderNo(amapLocation.getDistrict());
            ((AppContext) getApplicationContext()).setSessionToken(address);
            Log.i("StartPageActivity", amapLocation.getCity());
        }else{
            Log.e("AmapErr","Location ERR:" + (amapLocation == null ? "null" : amapLocation.getAMapException().getErrorCode()));
            Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the config request off the main thread and handles the reply on it: doInBackground
     * returns the map from requestConfig, and onPostExecute passes that map to handleConfigResult.
     */
    class ConfigLoadTask extends AsyncTask<String, Void, Map<String, Object> > {

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return requestConfig(params);
        }

        @Override
        protected void onPostExecute(Map<String, Object> stringObjectMap) {
            handleConfigResult(stringObjectMap);
            super.onPostExecute(stringObjectMap);
        }

        /**
         * The first argument becomes USRMP and the second BUTNAME; from onCreate these are an
         * empty string and "OP00017", and fewer than two arguments throws
         * ArrayIndexOutOfBoundsException.
         */
        protected Map<String, Object> requestConfig(String... param) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("USRMP", param[0]);
            map.put("BUTNAME", param[1]);

            return NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(StartPageActivity.this, "800090"), map);
        }

        protected void handleConfigResult(Map<String, Object> resultMap) {
            if (resultMap != null) {
                // Only RSPCOD "000000" sets configLoaded; any other code leaves it false with no
                // message, while a null map (no reply) shows the poor-network toast.
                if ("000000".equals(resultMap.get("RSPCOD"))) {
                    configLoaded = true;
                }
            } else {
                Toast.makeText(StartPageActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
