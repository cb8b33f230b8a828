package se.mitarix.sms.service;

import android.content.Context;

import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;

/**
 * Prepares the connection to the service in the background and, when that worked, runs a chained
 * task on the UI thread.
 */
public abstract class PreConnectTask extends AsyncTaskWithProgress<Void, Void, AsyncTaskResult<Boolean>> {

	public interface ChainedTask {
		void run();
	}

	private final ChainedTask chainedTask;

	public PreConnectTask(Context context, ChainedTask chainedTask) {
		super(context);
		this.chainedTask = chainedTask;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Boolean> result) {
		super.onPostExecute(result);
		if (result.isError()) {
			handleException(result);
		} else if (Boolean.TRUE.equals(result.getResult())) {
			chainedTask.run();
		} else {
			ToastUtil.makeLong(getContext(), R.string.could_not_connect_double_check_connection);
		}
	}
}
