/*
 * Base for map overlays that keep a list of items and, when one is tapped, show a single balloon
 * anchored above its point. The subclass's getNewOverlayView creates the balloon on the first tap;
 * later taps reuse it and change only its data and map position. Balloons of other overlays of
 * this type on the same map are hidden, so only one shows at a time. If the runtime class declares
 * onBalloonTap, touches on the balloon's click region reach it with the tapped index. Adding,
 * removing or clearing items always ends with populate, so ItemizedOverlay reads size and
 * createItem again.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.mitarix.smsgruppe.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SBalloonItemizedOverlay<Item> extends ItemizedOverlay<OverlayItem> {

    private static String TAG = "SBalloonItemizedOverlay";
    /**
     * Id of the view inside the balloon that receives touches; -1 when built through the
     * two-argument constructor.
     */
    private int clickRegionId = -1;
    /**
     * Backing list of items; its indices are the ones passed to onTap and createItem.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private Drawable marker;
    private SBalloonOverlayView balloonView;
    private View clickRegion;
    // bottom offset handed to newly created balloon views
    private int viewOffset;
    /**
     * Used to pan the map to the tapped item.
     */
    final MapController mc;
    private MapView mapView;
    
    public SBalloonItemizedOverlay(Drawable defaultMarker,
			MapView mapView, int clickRegionId) {
		super(defaultMarker);
		this.marker = defaultMarker;
		this.clickRegionId = clickRegionId;
		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
	}

	public SBalloonItemizedOverlay(Drawable defaultMarker,
    						MapView mapView) {
        this(defaultMarker, mapView, -1);
    }

    /**
     * Converts each item's point to screen pixels and hit-tests the default marker at the touch
     * offset from that point. For example, an item drawn at (100,200) and a touch at (105,190) are
     * tested at (5,-10). Returns the first match in list order, or null.
     */
    public OverlayItem getItemAt(int posX, int posY) {
    	for(OverlayItem item : mOverlays) {
    		Point point = mapView.getProjection().toPixels(item.getPoint(), null);
	    	if(hitTest(item,marker,posX - point.x,posY - point.y)){
	    		return item;
	    	}
    	}
    	return null;
    }

    /**
     * Set the bottom offset, in pixels, given to newly created balloon views.
     */
    public void setBalloonBottomOffset(int pixels) {
        viewOffset = pixels;
    }

    /**
     * Override this method to handle a "tap" on a balloon. By default, does nothing
     * and returns false.
     * @param index The index of the item whose balloon tap was clicked.
     * @return true if you handled the tap, otherwise false.
     */
    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected boolean onTap(final int index) {
    	
    	OverlayItem item = createItem(index);
        GeoPoint point = item.getPoint();
        
       	boolean isRecycled;
        // The first tap creates the balloon and looks up its click region; later taps reuse both.
        if (balloonView == null) {
            balloonView = getNewOverlayView(mapView.getContext(), viewOffset);
            clickRegion = balloonView.findViewById(clickRegionId);
            isRecycled = false;
        } else {
            isRecycled = true;
        }

        // Hidden while rebinding so it does not show the new data at the old position.
        balloonView.setVisibility(View.GONE);

        // hide the balloons of the other overlays on the map
        List<Overlay> mapOverlays = mapView.getOverlays();
        // With only one overlay there are no other balloons to hide.
        if (mapOverlays.size() > 1) {
            hideOtherBalloons(mapOverlays);
        }

        balloonView.setData(createItem(index));
        // BOTTOM_CENTER with MODE_MAP pins the balloon's bottom center to the item's geo point, so
        // it moves with the map.
        MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                point, MapView.LayoutParams.BOTTOM_CENTER);
        params.mode = MapView.LayoutParams.MODE_MAP;

        setBalloonTouchListener(index);

        balloonView.setVisibility(View.VISIBLE);

        // A reused balloon is already a child of the map view, so only its position changes; a new
        // one is added once.
        if (isRecycled) {
            balloonView.setLayoutParams(params);
        } else {
            mapView.addView(balloonView, params);
        }

        mc.animateTo(point);
        
        // Returning true consumes the tap.
        return true;
    }

    private void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }

    /**
     * Only overlays of this type have a balloon; this overlay's own balloon is skipped.
     */
    private void hideOtherBalloons(List<Overlay> overlays) {
        for (Overlay overlay : overlays) {
            if(overlay instanceof SBalloonItemizedOverlay<?>) {
            	SBalloonItemizedOverlay<?> itemizedOverlay = (SBalloonItemizedOverlay<?>)overlay;
                if(itemizedOverlay != this) {
                    itemizedOverlay.hideBalloon();
                }
            }
        }
    }

    /**
     * Sets the onTouchListener for the balloon being shown, if the
     * onBalloonTap method has been overridden in the runtime class.
     */
    private void setBalloonTouchListener(final int thisIndex) {
        try {

            // getDeclaredMethod looks only at the runtime class's own methods, so the listener is
            // set only when that exact class declares onBalloonTap; otherwise
            // NoSuchMethodException returns early.
            getClass().getDeclaredMethod("onBalloonTap", int.class);
            // the two-argument constructor names no click region
            if (clickRegion == null) {
                return;
            }

            clickRegion.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					Log.d(TAG, "onTouch " + event.getAction());

					switch (event.getAction()) {
				    case MotionEvent.ACTION_DOWN:
				    	Log.d(TAG, "action down");
				    	break;
				    case MotionEvent.ACTION_MOVE:
				    	Log.d(TAG, "action move");
				    	break;
				    case MotionEvent.ACTION_UP:
				    	Log.d(TAG, "action up");
				    	break;
				    case MotionEvent.ACTION_CANCEL:
				    	Log.d(TAG, "action cancel");
				    	break;
				    case MotionEvent.ACTION_OUTSIDE:
				    	Log.d(TAG, "action outside");
				    	break;
				    case MotionEvent.ACTION_MASK:
				    	Log.d(TAG, "action mask");
				    	break;
				    default:
				    	Log.d(TAG, "other action");
				}
				
				boolean setInside = false;

				// The pressed look comes from the background of balloon_main_layout, found through
				// the click region's parent.
				View parent = (View) v.getParent();
		        View mainLayout = parent.findViewById(R.id.balloon_main_layout); 
				
		        Drawable drawableInside = mainLayout.getBackground();
				
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
					Log.d(TAG, "pressedPin");
					
					setInside = true;
		        	
					// ACTION_DOWN puts the background in the pressed state; setState returns true
					// only when the look changed, so it is redrawn only then.
					int[] state = new int[1];
					state[0] = android.R.attr.state_pressed;
			        
			        if(drawableInside.setState(state)){
			        	drawableInside.invalidateSelf();
			        }
		        }
				else if (event.getAction() == MotionEvent.ACTION_UP) { 
					
					setInside = true;

					// An empty state array clears the pressed state on ACTION_UP, and then the tap
					// is reported with the captured index.
					int[] state = new int[0];

			        if(drawableInside.setState(state)){
			        	drawableInside.invalidateSelf();
			        }

					onBalloonTap(thisIndex);
					
				}
				
				// Down and up are consumed; every other action returns false.
				if(setInside){
					return true;
				}else{
					return false;
				}
				
				}
            });
        } catch (SecurityException e) {
            Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
            return;
        } catch (NoSuchMethodException e) {
            return;
        }
    }

    /**
     * Consumes the action up that ends a long press; the action up of a
     * short tap is left to other handlers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // With a long-press timeout of 500 ms, an up 600 ms after its down is consumed, while
            // one after 200 ms returns false and the superclass never sees it.
            if((event.getEventTime() - event.getDownTime()) >= ViewConfiguration.getLongPressTimeout()) {
            	return true;
            }
            return false;
        }
        return super.onTouchEvent(event, mapView);
    }

    /**
     * Adds an overlay item and repopulates the overlay.
     * @param overlay - the item to add
     */
    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // populate makes ItemizedOverlay reread size() and createItem for the new item.
        populate();
    }

    /**
     * Creates the balloon view shown for a tapped item.
     */
    protected abstract SBalloonOverlayView getNewOverlayView(Context context, int balloonBottomOffset);

    public void removeOverlay(OverlayItem overlayItem) {
        mOverlays.remove(overlayItem);
        // Focus and the last focused index are reset so the base class keeps no index into the
        // shorter list; the balloon is hidden because it may belong to the removed item.
        setFocus(null);
        setLastFocusedIndex(-1);
        hideBalloon();
        populate();
    }
    
    public void clear(){
    	this.mOverlays.clear();
    	// The last focused index is reset so no stale index points past the now empty list, and
    	// the balloon of a removed item is hidden.
    	setLastFocusedIndex(-1);
    	hideBalloon();
    	populate();
    }

    /**
     * Called by ItemizedOverlay after populate for each index below size(), and by onTap for the
     * tapped index.
     */
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    public int size() {
        return mOverlays.size();
    }

}
