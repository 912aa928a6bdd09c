// Stand-in for the geocoding service: a Robolectric shadow of Geocoder (register it with
// robolectric.properties) whose getFromLocation builds its addresses from the coordinates it is
// given: a coarse one naming only the country, then one whose area and locality name the rounded
// coordinates (the app reads the second).
package net.evravan.live_reporter_plus.start;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderStandIn {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address country = address(latitude, longitude);
        country.setCountryName("Stand-in");
        Address place = address(latitude, longitude);
        place.setAdminArea(String.format(Locale.US, "%s%.2f",
                latitude < 0 ? "S" : "N", Math.abs(latitude)));
        place.setLocality(String.format(Locale.US, "%s%.2f",
                longitude < 0 ? "W" : "E", Math.abs(longitude)));
        List<Address> addresses = new ArrayList<>();
        addresses.add(country);
        addresses.add(place);
        return addresses.subList(0, Math.max(0, Math.min(maxResults, addresses.size())));
    }

    private static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }
}
