package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The RFCOMM link (serial port profile) to a bonded Bluetooth device. A reader thread puts what
 * arrives, at most one report at a time, into a queue that read takes from; when the link breaks
 * the listener is told, unless the channel was closed on purpose, and a read waiting or to come
 * fails at once with the read error DeviceSession looks for (ERROR_BT_IO_ERROR_DURING_READ).
 */
public class ByteChannel {

    /**
     * Standard Serial Port Profile service UUID; the device must offer that service record.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Queued when the link breaks: the reads after it fail. */
    private static final byte[] LINK_LOST = new byte[0];

    private final ErrorSource errorSource;

    private final TransportListener listener;

    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

    private BluetoothSocket socket;

    private OutputStream out;

    private volatile boolean closed;

    public ByteChannel(ErrorSource errorSource, TransportListener listener) {
        this.errorSource = errorSource;
        this.listener = listener;
    }

    /**
     * Opens the link; true when it is up, false when the device could not be reached.
     */
    public boolean connect(BluetoothDevice device) throws CommException {
        // Closes any earlier link first. Setting closed stops the old reader from reporting a
        // disconnect when its socket goes.
        close();
        BluetoothSocket newSocket;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        } catch (IOException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_CREATE_RFCOMM_SOCKET_FAILED.getCode());
        }
        try {
            // Blocks until the link is up. An unreachable device gives false rather than an
            // exception.
            newSocket.connect();
        } catch (IOException e) {
            closeQuietly(newSocket);
            return false;
        }
        final InputStream in;
        try {
            in = newSocket.getInputStream();
            out = newSocket.getOutputStream();
        } catch (IOException e) {
            closeQuietly(newSocket);
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_CANNOT_GET_IOSTREAM.getCode());
        }
        // socket and closed change only after both streams are obtained; the reader starts last.
        socket = newSocket;
        closed = false;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readReports(in);
            }
        }, "ByteChannel");
        // Daemon, so a blocked read doesn't keep the process alive.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readReports(InputStream in) {
        // Each read fills at most one report. copyOf trims to the bytes received, so 20 bytes read
        // give a 20-byte array.
        byte[] buffer = new byte[HidPacket.REPORT_SIZE];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                received.add(Arrays.copyOf(buffer, read));
            }
        } catch (IOException e) {
            // the link is gone
        }
        // close sets closed before closing the socket, so an intended close ends the thread
        // without a LINK_LOST or listener call.
        if (!closed) {
            received.add(LINK_LOST);
            listener.onDisconnected();
        }
    }

    public void write(byte[] data) throws CommException {
        // Needs a successful connect first; before that out is null.
        try {
            out.write(data);
        } catch (IOException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_WRITE_IO_EXCEPTION.getCode());
        }
    }

    public void flush() throws CommException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_WRITE_IO_EXCEPTION.getCode());
        }
    }

    /**
     * The next bytes received, waiting at most timeout milliseconds for them.
     */
    public byte[] read(int timeout) throws CommException {
        byte[] report;
        try {
            report = received.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_TAKE_FROM_MESSAGE_QUEUE_INTERRUPTED.getCode());
        }
        if (report == null) {
            // Nothing arrived within timeout milliseconds.
            throw new CommException(errorSource, DeviceErrorCode.ERROR_BT_ACKNOWLEDGE_TIMEOUT.getCode());
        }
        if (report == LINK_LOST) {
            // Put back so every later read also fails at once instead of waiting out its timeout.
            received.add(LINK_LOST);
            throw new CommException(errorSource, DeviceErrorCode.ERROR_BT_IO_ERROR_DURING_READ.getCode());
        }
        return report;
    }

    public void close() {
        closed = true;
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
        // Drops unread bytes and any LINK_LOST, so the next connection starts with an empty queue.
        received.clear();
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
