/*
 * POPClient stores whichever method is called and rethrows a reported failure.
 */
package com.cyrenex.android.net;

/**
 * Receives the outcome of one call: the decoded reply, or why it failed.
 */
public interface FeedbackCallback<T> {

    void feedbackBody(T body);

    void failed(Exception e);
}
