// Stand-in for Google Play in-app billing, which is not rebuilt here: the outcome of a billing call.
package com.android.vending.billing;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	/**
	 * The message is kept as given. The real IabResult appends the response description.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}
}
