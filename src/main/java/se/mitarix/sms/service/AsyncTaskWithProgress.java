package se.mitarix.sms.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * A task that shows a progress dialog from its start until it ends or is cancelled.
 */
public abstract class AsyncTaskWithProgress<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

	protected ProgressDialog dialog;

	private final int messageId;

	public AsyncTaskWithProgress(Context context) {
		this(context, 0);
	}

	public AsyncTaskWithProgress(Context context, int messageId) {
		super(context);
		this.messageId = messageId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(getContext());
		if (messageId != 0) {
			dialog.setMessage(getContext().getString(messageId));
		}
		dialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		dismissDialog();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissDialog();
	}

	private void dismissDialog() {
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// the activity that showed the dialog may already be gone
			Log.w(tag, e.getMessage(), e);
		}
	}
}
