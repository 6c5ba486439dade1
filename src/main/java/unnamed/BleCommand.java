package unnamed;

import com.tuya.smart.bluetooth.sender.XResponse;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One command for the device: its frames, written in order to one characteristic, and the
 * response told when all were written or a write failed. BLOCK commands still go out while the
 * queue is in BLOCK mode (an upgrade); continuous ones are written without response.
 */
public class BleCommand {

    public enum SendMode {
        NORMAL, BLOCK
    }

    private final List<byte[]> frames;
    private final XResponse response;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private SendMode sendMode = SendMode.NORMAL;
    private boolean continuous;

    public BleCommand(byte[] frame, XResponse response) {
        this(Collections.singletonList(frame), response);
    }

    public BleCommand(List<byte[]> frames, XResponse response) {
        this.frames = frames;
        this.response = response;
    }

    public List<byte[]> getFrames() {
        return frames;
    }

    public XResponse getResponse() {
        return response;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public SendMode getSendMode() {
        return sendMode;
    }

    public void setSendMode(SendMode sendMode) {
        this.sendMode = sendMode;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }
}
