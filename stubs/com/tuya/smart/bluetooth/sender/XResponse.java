// Stand-in for the Tuya SDK's XResponse: the result of one queued command.
package com.tuya.smart.bluetooth.sender;

public interface XResponse {
    /** Every frame was written. */
    void a();

    /** A write was refused or failed. */
    void a(Exception e);
}
