package unnamed;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.bluetooth.sender.IWriter;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes one command at a time through the writer, frame by frame: the next frame, and then the
 * next command, go out only after the write result of the one before. In BLOCK mode only BLOCK
 * commands are sent; NORMAL ones wait until NORMAL is set again. Runs on the thread that calls it
 * (the main looper), so it needs no thread of its own.
 */
class CommandQueue {
    private static final String TAG = "ble_single_CommandQueue";

    private final IWriter writer;
    private final LinkedList<BleCommand> queue = new LinkedList<>();
    private BleCommand current;
    private int frameIndex;
    private BleCommand.SendMode sendMode = BleCommand.SendMode.NORMAL;
    private boolean started;

    CommandQueue(IWriter writer) {
        this.writer = writer;
    }

    void start() {
        started = true;
        sendNext();
    }

    void add(BleCommand command) {
        queue.add(command);
        sendNext();
    }

    void setSendMode(BleCommand.SendMode mode) {
        L.d(TAG, "setSendMode " + mode);
        sendMode = mode;
        sendNext();
    }

    /** Drops the queued commands and the one in flight, without telling their responses. */
    void reset() {
        L.d(TAG, "reset, dropped " + queue.size());
        queue.clear();
        current = null;
    }

    void onWriteResult(boolean success) {
        if (current == null) {
            return;
        }
        if (!success) {
            finish(new BleCommandException("write failed"));
        } else if (++frameIndex < current.getFrames().size()) {
            writeFrame();
        } else {
            finish(null);
        }
    }

    private void sendNext() {
        if (!started || current != null) {
            return;
        }
        Iterator<BleCommand> iterator = queue.iterator();
        while (iterator.hasNext()) {
            BleCommand command = iterator.next();
            if (sendMode == BleCommand.SendMode.NORMAL || command.getSendMode() == BleCommand.SendMode.BLOCK) {
                iterator.remove();
                current = command;
                frameIndex = 0;
                writeFrame();
                return;
            }
        }
    }

    private void writeFrame() {
        byte[] frame = current.getFrames().get(frameIndex);
        boolean accepted = current.isContinuous()
                ? writer.b(current.getServiceUuid(), current.getCharacteristicUuid(), frame)
                : writer.a(current.getServiceUuid(), current.getCharacteristicUuid(), frame);
        if (!accepted) {
            finish(new BleCommandException("write refused"));
        }
    }

    private void finish(Exception error) {
        BleCommand done = current;
        current = null;
        if (done.getResponse() != null) {
            if (error == null) {
                done.getResponse().a();
            } else {
                L.e(TAG, "command failed: " + error.getMessage());
                done.getResponse().a(error);
            }
        }
        sendNext();
    }
}
