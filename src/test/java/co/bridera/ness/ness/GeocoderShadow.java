package co.bridera.ness.ness;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder for tests (robolectric.properties registers it): a name finds the given
 * addresses whose first line contains it, as the blocking and the listener calls ask; a place
 * finds the given addresses nearest first.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    public static final List<Address> addresses = new ArrayList<>();

    /** An address at lat/long whose first line is line (e.g. "12 Oak St, Springfield, IL 62701"). */
    public static Address add(String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        addresses.add(address);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Address address : addresses) {
            if (found.size() < max && !name.isEmpty() && address.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(name, max));
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> found = new ArrayList<>(addresses);
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)));
        return found.subList(0, Math.min(max, found.size()));
    }
}
