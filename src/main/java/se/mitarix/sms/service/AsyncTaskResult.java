package se.mitarix.sms.service;

/**
 * What a background task hands to the UI thread: either its result or the exception it caught.
 */
public class AsyncTaskResult<T> {

	private T result;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public boolean isError() {
		return error != null;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}
}
