// Stand-in for the Tuya SDK's IWriter: writes one frame to a characteristic; false when refused.
package com.tuya.smart.bluetooth.sender;

import java.util.UUID;

public interface IWriter {
    /** Write with response. */
    boolean a(UUID service, UUID character, byte[] frame);

    /** Write without response. */
    boolean b(UUID service, UUID character, byte[] frame);
}
