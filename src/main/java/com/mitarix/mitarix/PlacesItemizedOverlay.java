/*
 * Map overlay for places whose balloons show a title, a snippet and, for PlaceOverlayItem items,
 * an image. The base class asks it for the balloon view on the first tap and then reuses that
 * view. Plain OverlayItem items still work, but the image view is left as it was.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mitarix.smsgruppe.R;

import se.mitarix.sms.widget.PlaceOverlayItem;

public class PlacesItemizedOverlay extends SBalloonItemizedOverlay<OverlayItem> {
	
	private static final String TAG = "PlacesItemizedOverlay";

    public PlacesItemizedOverlay(Drawable defaultMarker, MapView mp, int clickableRegionId) {
        super(  boundCenterBottom(defaultMarker), mp, clickableRegionId  );

        // The item list is empty at this point; populating now lets the map draw the overlay
        // before any items are added.
        populate();
    }

    /*
     * Creates the balloon view that shows an item's title, snippet and image.
     * */
    @Override
    protected SBalloonOverlayView getNewOverlayView( Context context, int balloonBottomOffset ){

        SBalloonOverlayView balloon =  new SBalloonOverlayView(context, balloonBottomOffset){

            // These fields are assigned in getLayout during the superclass constructor and have no
            // initializers, so those values remain.
            private TextView title;
            private TextView snippet;
            private ImageView imgView;
            private LinearLayout layout;

            @Override
            public void setData(OverlayItem item){
                // Binding makes the content visible again in case the close button hid it on an
                // earlier item.
                layout.setVisibility(View.VISIBLE);
                // Only PlaceOverlayItem carries an image, so only this branch touches imgView.
                if(item instanceof PlaceOverlayItem){
                	PlaceOverlayItem placeItem = (PlaceOverlayItem) item;
	                if (placeItem.getTitle() != null){
	                    title.setVisibility(View.VISIBLE);
	                    title.setText(placeItem.getTitle());
	                }else{
	                    title.setVisibility(View.GONE);
	                }
	                if (placeItem.getSnippet() != null){
	                    snippet.setVisibility(View.VISIBLE);
	                    snippet.setText(placeItem.getSnippet());
	                }else {
	                    snippet.setVisibility(View.GONE);
	                }
	                
	                // An item without an image shows the no_image_image placeholder instead of the
	                // last item's bitmap.
	                if(placeItem.getImage() != null){
	                	imgView.setVisibility(View.VISIBLE);
	                	imgView.setImageBitmap(placeItem.getImage());
	                }else{
	                	imgView.setImageResource(R.drawable.no_image_image);
	                }
                }else{
                	// A plain item sets only the title and snippet, hiding any that are null.
                	if (item.getTitle() != null){
	                    title.setVisibility(View.VISIBLE);
	                    title.setText(item.getTitle());
	                }else{
	                    title.setVisibility(View.GONE);
	                }
	                if (item.getSnippet() != null){
	                    snippet.setVisibility(View.VISIBLE);
	                    snippet.setText(item.getSnippet());
	                }else {
	                    snippet.setVisibility(View.GONE);
	                }
                }
                
                // Each bind sets the balloon to wrap its content with no gravity.
                FrameLayout.LayoutParams params =
                	    new FrameLayout.LayoutParams(
                	    		LayoutParams.WRAP_CONTENT
                	    		, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.NO_GRAVITY;
                setLayoutParams(params);
            }

            @Override
            protected View getLayout(Context context){
                layout = new LinearLayout(context);
                layout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout with an image slot is inflated into the outer LinearLayout, which is
                // the view returned.
                View rootView = inflater.inflate(R.layout.balloon_overlay_with_image, layout);
                
                title = (TextView)rootView.findViewById(R.id.balloon_item_title);
                snippet = (TextView)rootView.findViewById(R.id.balloon_item_snippet);
                imgView = (ImageView)rootView.findViewById(R.id.imageView1);

                ImageView imageView = (ImageView)rootView.findViewById(R.id.close_img_button);
                imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Closing hides the content only; the next setData makes it visible again.
						layout.setVisibility(View.GONE);
					}
				});

                return layout;
            }
        };

        return balloon;
    }

}
