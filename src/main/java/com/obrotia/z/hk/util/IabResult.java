/*
 * Pairs a billing response code with a log message. Success means exactly code 0, so any store
 * error or any negative helper code counts as failure.
 */
package com.obrotia.z.hk.util;

/**
 * The outcome of a billing call: the Play Store's RESPONSE_CODE (0 is success) or one of
 * IabHelper's own negative codes, with a message for the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
