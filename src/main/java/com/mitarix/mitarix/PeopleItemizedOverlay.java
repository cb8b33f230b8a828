/*
 * Map overlay whose balloons show an item's title and snippet. Markers are anchored so that their
 * bottom center sits on the item's point. The balloon view it builds is handed to the base class,
 * which creates it on the first tap, reuses it afterwards and places it on the map.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.mitarix.smsgruppe.R;

public class PeopleItemizedOverlay extends SBalloonItemizedOverlay<OverlayItem> {

    public PeopleItemizedOverlay(Drawable defaultMarker, MapView mp, int clickableRegionId) {
        super(  boundCenterBottom(defaultMarker), mp, clickableRegionId  );

        // The item list is still empty here; populating at once puts the overlay in a valid state
        // before any items are added.
        populate();
    }

    @Override
    public void addOverlay(OverlayItem overlay) {
    	// getMarker(0) gives the item's own marker if it has one; that marker is bounded the same
    	// way as the default, while items without their own marker keep the default.
    	Drawable img = overlay.getMarker(0);
    	if(img != null){
    		overlay.setMarker(SBalloonItemizedOverlay.boundCenterBottom(img));
    	}
        super.addOverlay(overlay);
    }


    /*
     * Creates the balloon view that shows an item's title and snippet.
     * */
    @Override
    protected SBalloonOverlayView getNewOverlayView( Context context, int balloonBottomOffset ){

        SBalloonOverlayView balloon =  new SBalloonOverlayView(context, balloonBottomOffset){

            private TextView title;
            private TextView snippet;
            private LinearLayout layout;

            @Override
            public void setData(OverlayItem item){
                // Binding makes the balloon visible again after the close button hid it. A missing
                // title or snippet is hidden, so a reused balloon never shows text left over from
                // the last item.
                layout.setVisibility(View.VISIBLE);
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

            @Override
            protected View getLayout(Context context){
                // getLayout is called from the SBalloonOverlayView constructor; these fields have
                // no initializers, so the values set here are kept. Inflating into layout attaches
                // balloon_overlay as its child.
                layout = new LinearLayout(context);
                layout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rootView = inflater.inflate(R.layout.balloon_overlay, layout);

                title = (TextView)rootView.findViewById(R.id.balloon_item_title);
                snippet = (TextView)rootView.findViewById(R.id.balloon_item_snippet);

                ImageView imageView = (ImageView)rootView.findViewById(R.id.close_img_button);
                imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The close button hides only the content; the next setData shows it
						// again.
						layout.setVisibility(View.GONE);
					}
				});

                return layout;
            }
        };

        return balloon;
    }

}
