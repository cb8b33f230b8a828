/*
 * Frame layout base for map balloons: the constructor pads it, asks the subclass for its content
 * view through getLayout and adds that view. setData later binds an overlay item to that content.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.OverlayItem;

public abstract class SBalloonOverlayView extends FrameLayout {

    /**
     * The content view returned by getLayout, kept for getBalloonView.
     */
    private View balloonView;

    public View getBalloonView() {
		return balloonView;
	}
    
	public SBalloonOverlayView(Context context) {
        this(context, 0);
    }

    /**
     * Create a new BalloonOverlayView.
     *  
     * @param context - The activity context.
     * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
     * when rendering this view.
     */
    public SBalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        // 10 px padding left and right, with the given offset as bottom padding.
        this.setPadding(10, 0, 10, balloonBottomOffset);
        
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT
        		, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        
        // getLayout runs inside this constructor, before subclass field initializers, so
        // subclasses assign their view fields in getLayout and leave them without initializers.
        balloonView = getLayout(context);
        addView(balloonView, params);
    }

    /**
     * Returns the content view; subclasses supply the layout.
     */
    protected abstract View getLayout(Context context);

    /**
     * Sets the view data from a given overlay item.
     * @param item - The overlay item containing the relevant view data 
     * (title and snippet). 
     */
    public abstract void setData(OverlayItem item);
    
}
