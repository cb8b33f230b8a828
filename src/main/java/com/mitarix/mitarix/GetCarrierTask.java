/*
 * Looks up a carrier name through the service in the background. If that carrier maps to a known
 * image, the image is shown in the given view.
 */
package com.mitarix.mitarix;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.mitarix.mitarix.util.CarrierUtil;

import java.lang.ref.WeakReference;

import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.BaseAsyncTask;
import se.mitarix.sms.service.Service;

public class GetCarrierTask extends BaseAsyncTask<String, Void, AsyncTaskResult<String>> {


    /**
     * Held weakly so a pending lookup does not keep the view and its screen alive. It may already
     * be gone when the result arrives.
     */
    private final WeakReference<ImageView> image;

    public GetCarrierTask(final Context context, final ImageView image) {
        super(context);

        this.image = new WeakReference<ImageView>(image);
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(final String... params) {

        AsyncTaskResult<String> result;

        try {
            // Only the first execute parameter is passed to getCarrier, so the task must be
            // started with at least one.
            result = new AsyncTaskResult<String>(Service.getInstance().getCarrier(params[0]));
        } catch (final Exception e) {
            result = new AsyncTaskResult<String>(e);
        }

        return result;
    }
    @Override
    protected void onPostExecute(final AsyncTaskResult<String> result) {
        super.onPostExecute(result);

        // A failure or a null name ends here quietly, leaving the view as it was.
        if (result.isError() || result.getResult() == null) {
            // Something failed
            return;
        }

        final int carrierId = CarrierUtil.getCarrierImageResource(result.getResult());

        // -1 means no image exists for this carrier, so the view keeps its current state and
        // visibility.
        if (carrierId != -1) {
            // read once: the view may be collected between two reads
            final ImageView view = image != null ? image.get() : null;
            if (view != null) {
                view.setImageResource(carrierId);
                view.setVisibility(View.VISIBLE);
            }
        }

    }
}
