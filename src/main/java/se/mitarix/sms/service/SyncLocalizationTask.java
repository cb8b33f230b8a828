package se.mitarix.sms.service;

import android.content.Context;

import com.mitarix.mitarix.util.NumberUtils;

/**
 * Syncs the supported countries, which rebuilds the number formatters; it has worked when there
 * is at least one formatter.
 */
public class SyncLocalizationTask extends PreConnectTask {

	public SyncLocalizationTask(Context context, ChainedTask chainedTask) {
		super(context, chainedTask);
	}

	@Override
	protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
		try {
			Service.getInstance().syncSupportedCountries();
			return new AsyncTaskResult<Boolean>(NumberUtils.formatterCount() > 0);
		} catch (Exception e) {
			return new AsyncTaskResult<Boolean>(e);
		}
	}
}
