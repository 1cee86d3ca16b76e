/*
 * Defers a MainActivity poll: it holds an activity, a MethodChannel.Result and an operation code,
 * and when run passes the activity and result to one of two static MainActivity poll methods
 * chosen by that code.
 */
package com.jalravel.duality;

import io.flutter.plugin.common.MethodChannel;

public final class MainActivityResultRunnable implements Runnable {
    public final int operation;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    /**
     * All fields are final, so a posted instance later runs with exactly these arguments.
     */
    public MainActivityResultRunnable(MainActivity activity, MethodChannel.Result result, int operation) {
        this.operation = operation;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        // Only OPERATION_STATUS polls the status after a start. Any other value calls pollAfterStop.
        switch (operation) {
            case MainActivity.OPERATION_STATUS:
                MainActivity.pollAfterStart(activity, result);
                return;

             default:
                 MainActivity.pollAfterStop(activity, result);
        }
    }
}
