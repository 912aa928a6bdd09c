/*
 * Tracks the device location through Android's LocationManager and turns each fix into a
 * space-separated place name that it hands to a ReverseGeoListener. Callers set the context,
 * activity and listener, and optionally the interval, before open(), because open reads mActivity
 * and mContext. open picks a provider, builds a Geocoder in Japanese or English, and registers
 * this object for updates. Each onLocationChanged stores the coordinates for
 * latitude()/longitude() and, when a listener is set, reverse-geocodes them and calls back;
 * close() unregisters.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeLocation implements LocationListener{
    private LocationManager mLocationManager;
    private Geocoder mGeocoder;
    /**
     * Indices for the loop in onLocationChanged; their order, country first and thoroughfare last,
     * sets the order of the parts in the built string, and ADDRESS_MAX bounds the loop.
     */
    private final int ADDRESS_COUNTRY_NAME    = 0;
    private final int ADDRESS_ADMIN_AREA      = 1;
    private final int ADDRESS_LOCALITY        = 2;
    private final int ADDRESS_SUBLOCALITY     = 3;
    private final int ADDRESS_THOROUGHFARE    = 4;
    private final int ADDRESS_MAX             = 5;
    private ReverseGeoListener mReverseGeoListener;
    private Context mContext;
    private Activity mActivity;

    /**
     * Milliseconds passed as the minimum time between updates to requestLocationUpdates; a change
     * takes effect only on the next open().
     */
    private int mLocationInterval = 5000;

    /**
     * -1.0 means no fix has arrived since the last open(), which resets both values.
     */
    private double mLatitude  = -1.0;
    private double mLongitude = -1.0;

    //メインアクティビティのコンテキストを設定
    public void setContext(Context context){
        mContext = context;
    }

    //メインアクティビティの参照を設定
    public void setActivity(Activity activity){
        mActivity = activity;
    }

    //逆ジオコード文字列受信リスナーの設定
    public void setReverseGeoListener(ReverseGeoListener listener){
        mReverseGeoListener = listener;
    }

    //位置情報再取得インターバルの設定
    public void setLocationInterval(int interval){
        mLocationInterval = interval;
    }

    //使える位置情報取得プロバイダのリスト検索
    private String checkLocationProviderList(){
        // Returns the first non-null name from getAllProviders whether or not it is enabled;
        // open() then rejects it if isProviderEnabled is false.
        String checkProvider = null;
        List<String> providers = mLocationManager.getAllProviders();
        for(String provider : providers){
            if(provider != null){
                checkProvider = provider;
                break;
            }
        }
      return(checkProvider);
    }

    //緯度読みだし
    public double latitude(){
        return(mLatitude);
    }

    //経度読みだし
    public double longitude(){
        return(mLongitude);
    }

    //位置情報の更新開始
    public boolean open(){
        // Stays false unless update registration succeeds, so every early return reports failure.
        boolean reverseGeoSet = false;

        mLatitude = mLongitude = -1.0;

        // setActivity must have been called first, or this dereferences null.
        mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);

        if(mLocationManager == null){
            return(reverseGeoSet);
        }

        Criteria criteria = new Criteria();

        try {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        catch (IllegalArgumentException iae){
            iae.printStackTrace();
            return(reverseGeoSet);
        }

        try {
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
        }
        catch(IllegalArgumentException iae){
            iae.printStackTrace();
            return(reverseGeoSet);
        }

        // Asks only among enabled providers for one matching coarse accuracy with high power
        // allowed; a null result falls back to the plain provider list.
        String locationProvider = mLocationManager.getBestProvider(criteria, true);

        if(locationProvider == null){
            locationProvider = checkLocationProviderList();
            if(locationProvider == null){
                return(reverseGeoSet);
            }
        }

        if(mLocationManager.isProviderEnabled(locationProvider) == false){
            return(reverseGeoSet);
        }

        // Keeps the default locale only when its language is Japanese; any other language gets
        // English place names.
        Locale currentLocale = Locale.getDefault();
        Locale jaLocale = new Locale("ja");
        if(currentLocale.getLanguage().equals(jaLocale.getLanguage())){
            mGeocoder = new Geocoder(mContext, Locale.getDefault());
        }else{
            mGeocoder = new Geocoder(mContext, new Locale("en"));
        }

        if(mGeocoder == null){
            return(reverseGeoSet);
        }

        try {
            // A minimum distance of 0 means updates are limited only by mLocationInterval; a
            // SecurityException leaves reverseGeoSet false, so the method still returns false.
            mLocationManager.requestLocationUpdates(locationProvider,
                    mLocationInterval,
                    0,
                    this);
            reverseGeoSet = true;
        }
        catch(SecurityException se){
            se.printStackTrace();
        }
        catch(IllegalArgumentException iae){
            iae.printStackTrace();
            return(false);
        }

        return(reverseGeoSet);
    }

    //位置情報の更新停止
    public void close(){
        try {
            // Needs a prior open() to have set mLocationManager.
            mLocationManager.removeUpdates(this);
        }
        catch(SecurityException e){
            e.printStackTrace();
        }
        return;
    }

    //位置情報の更新イベント時に呼ばれる
    //位置情報から逆ジオコードした地名を生成する
    @Override
    public void onLocationChanged(Location location){
        String decodedStringAddress = "";

        // Coordinates are stored before the listener check so latitude()/longitude() stay current
        // even with no listener.
        mLatitude  = location.getLatitude();
        mLongitude = location.getLongitude();

        if(mReverseGeoListener == null){
            return;
        }

        //逆ジオコード情報の取得
        List<Address> addresses = null;
        try{
            // Requests up to two results; an IOException leaves addresses null and the method
            // returns without a callback.
            addresses = mGeocoder.getFromLocation(mLatitude, mLongitude, 2);
        }
        catch(IOException e){
            e.printStackTrace();
        }

        // Only the second result is used, so fewer than two results means no callback.
        if((addresses == null)||(addresses.size() < 2)){
            return;
        }

        Address address = addresses.get(1);
        if(address == null) {
            return;
        }

        for(int idx = 0; idx < ADDRESS_MAX; idx++) {
            String addrStr = null;
            switch(idx) {
                case ADDRESS_COUNTRY_NAME:
                    addrStr = address.getCountryName();
                    break;

                case ADDRESS_ADMIN_AREA:
                    addrStr = address.getAdminArea();
                    break;

                case ADDRESS_LOCALITY:
                    addrStr = address.getLocality();
                    break;

                case ADDRESS_SUBLOCALITY:
                    addrStr = address.getSubLocality();
                    break;

                case ADDRESS_THOROUGHFARE:
                    addrStr = address.getThoroughfare();
                    break;
                default:
                    break;
            }
            // Null parts are skipped; earlier parts get a trailing space, and the thoroughfare
            // loses all its spaces and is appended without a separator. Example: "Japan", "Tokyo",
            // null, "Shibuya", "Dogen zaka" gives "Japan Tokyo Shibuya Dogenzaka".
            if(addrStr != null) {
                if(idx < ADDRESS_THOROUGHFARE) {
                    decodedStringAddress += addrStr + " ";
                }
                else {
                    decodedStringAddress += addrStr.replaceAll(" +", "");
                }
            }
        }

        // Strips the single trailing space left when the thoroughfare is null, e.g. "Japan Tokyo "
        // becomes "Japan Tokyo".
        decodedStringAddress = decodedStringAddress.replaceAll(" $", "");

        // If every part was null the string is empty and the listener is not called.
        if(decodedStringAddress.length() <= 0){
            return;
        }

        mReverseGeoListener.reverseGeoStringCallback(decodedStringAddress);
        return;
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
}
