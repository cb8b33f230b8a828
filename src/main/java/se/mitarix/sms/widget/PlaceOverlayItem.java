/*
 * Map item for a place that carries a phone number, a timestamp string, a flag for the current
 * user and the contact image found for that number. Unlike PersonOverlayItem it leaves the marker
 * alone and only exposes the image.
 */
package se.mitarix.sms.widget;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.mitarix.mitarix.util.ContactImageUtil;

public class PlaceOverlayItem extends OverlayItem {
    
    private String timestamp = null;
    private String phoneNr = null;
    private Bitmap image = null;
    private boolean isThisUser = false;

    /**
     * Leaves phone number, timestamp and image null and the flag false.
     */
    public PlaceOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public PlaceOverlayItem(GeoPoint point, String title, String snippet, String phoneNr, String timestamp, boolean isThisUser) {
        this(point, title, snippet);
        this.phoneNr = phoneNr;
        this.timestamp = timestamp;
        // Fetched once here; getImage returns this result, which may be null, as PersonOverlayItem
        // tests for.
        this.image = ContactImageUtil.getContactImage(this.phoneNr);
        this.isThisUser = isThisUser;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTimestamp() {
        return timestamp;
    }
    
    public boolean isThisUser()
    {
    	return isThisUser;
    }
}
