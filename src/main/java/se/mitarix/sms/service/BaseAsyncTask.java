package se.mitarix.sms.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mitarix.mitarix.util.ToastUtil;
import com.mitarix.smsgruppe.R;
import com.mitarix.smsgruppe.SMSGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * An AsyncTask that knows its context, reports errors to the user and can be cancelled together
 * with every other running task, as after a logout.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private static final Set<BaseAsyncTask<?, ?, ?>> runningTasks = new HashSet<BaseAsyncTask<?, ?, ?>>();

	protected String tag = getClass().getSimpleName();

	private final Context context;

	public BaseAsyncTask() {
		this(null);
	}

	public BaseAsyncTask(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Names the task in the log; returns the task so that execute can follow.
	 */
	public BaseAsyncTask<Params, Progress, Result> setId(String id) {
		tag = id;
		return this;
	}

	@Override
	protected void onPreExecute() {
		synchronized (runningTasks) {
			runningTasks.add(this);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		finished();
	}

	@Override
	protected void onCancelled() {
		finished();
	}

	private void finished() {
		synchronized (runningTasks) {
			runningTasks.remove(this);
		}
	}

	/**
	 * Shows the error of a failed task to the user by its type.
	 */
	protected void handleException(AsyncTaskResult<?> result) {
		Exception error = result == null ? null : result.getError();
		Log.e(tag, "task failed", error);
		Context toastContext = context != null ? context : SMSGroup.getAppContext();
		if (error instanceof ApplicationException) {
			ToastUtil.make(toastContext, R.string.application_error);
		} else if (error instanceof ConnectionException) {
			ToastUtil.make(toastContext, error.getCause() instanceof ClientProtocolException
					? R.string.client_protocol_exception : R.string.connection_error);
		}
	}

	/**
	 * Cancels every task that has started and not yet ended.
	 */
	public static void cancelAllTasks() {
		ArrayList<BaseAsyncTask<?, ?, ?>> tasks;
		synchronized (runningTasks) {
			tasks = new ArrayList<BaseAsyncTask<?, ?, ?>>(runningTasks);
			runningTasks.clear();
		}
		for (BaseAsyncTask<?, ?, ?> task : tasks) {
			task.cancel(true);
		}
	}
}
