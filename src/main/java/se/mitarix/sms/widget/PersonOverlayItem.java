/*
 * Map marker for a person. When a phone number is given and a contact image is found for it, the
 * item's marker is replaced by that image, scaled, rounded and layered on a pin background. With
 * no image, or through the three-argument constructor, OverlayItem's default marker stays.
 */
package se.mitarix.sms.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.mitarix.mitarix.util.ContactImageUtil;
import com.mitarix.smsgruppe.R;
import com.mitarix.smsgruppe.SMSGroup;

public class PersonOverlayItem extends OverlayItem {
    
    
    /**
     * Display density, read once when the class loads, so SMSGroup's application context must
     * already exist; it turns dp sizes into pixels.
     */
    private static final float scale = SMSGroup.getAppContext().getResources().getDisplayMetrics().density;
    private String phoneNr = null;

    public PersonOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public PersonOverlayItem(GeoPoint point, String title, String snippet, String phoneNr) {
        this(point, title, snippet);
        this.phoneNr = phoneNr;
        Bitmap bit = ContactImageUtil.getContactImage(this.phoneNr);
        
        if(bit != null) {
            // 35 dp rounded to the nearest pixel; at density 1.5, 35 * 1.5 + 0.5 = 53.0 gives 53
            // px.
            int newWidth = (int) (35 * scale + 0.5f);
            int newHeight = (int) (35 * scale + 0.5f);
            
            bit = Bitmap.createScaledBitmap(bit, newWidth, newHeight, true);
            BitmapDrawable drawable = new BitmapDrawable(SMSGroup.getAppContext().getResources(), ContactImageUtil.getRoundedCornerBitmap(bit, 3.0f));
            
            

            
            Drawable bg = SMSGroup.getAppContext().getResources().getDrawable(R.drawable.person_pin);
            
            // Place the contact image inside the pin background
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {bg, drawable});
            // Insets layer 1, the contact image, by 1 dp left and top, 2 dp right and 7 dp bottom
            // within the pin.
            layerDrawable.setLayerInset(1, (int) (1 * scale + 0.5f), (int) (1 * scale + 0.5f), (int) (2 * scale + 0.5f), (int) (7 * scale + 0.5f));
                    
            // mMarker is OverlayItem's marker field, so the map draws this layered drawable for
            // the item.
            mMarker = layerDrawable;
            
        }
    }
}
