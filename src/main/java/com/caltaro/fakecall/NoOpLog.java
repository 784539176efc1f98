/*
 * Offers a log method that discards its message.
 */
package com.caltaro.fakecall;

public class NoOpLog {

    public static final void log (String message) {
        // do nothing.
    }

}
