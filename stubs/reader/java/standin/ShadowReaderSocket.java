/*
 * Gives every Bluetooth socket two byte queues and, once connected, hands them to StandInReader,
 * which reads what the SDK writes and writes the replies the SDK reads.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the card reader's end of a Bluetooth RFCOMM link: every socket the SDK connects
 * under Robolectric is answered by StandInReader on the socket's piped streams. Registered for
 * every test in robolectric.properties.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	@RealObject
	BluetoothSocket socket;

	private final Queue toSdk = new Queue();
	private final Queue toReader = new Queue();

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return toSdk;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return toReader.writer();
	}

	/**
	 * Bytes between the SDK and the reader. A queue, not the shadow's pipes: a pipe refuses writes
	 * once the last thread that read it has ended (the facades read from short-lived threads), and
	 * stalls a writer when more than its 1 KB buffer is waiting.
	 */
	static class Queue extends InputStream {
		final LinkedBlockingQueue<Byte> bytes = new LinkedBlockingQueue<>();

		@Override
		public int available() {
			return bytes.size();
		}

		@Override
		public int read() throws IOException {
			try {
				return bytes.take() & 0xFF;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = 0;
			if (len > 0)
				b[off + n++] = (byte) read();
			for (Byte next; n < len && (next = bytes.poll()) != null;)
				b[off + n++] = next;
			return n;
		}

		OutputStream writer() {
			return new OutputStream() {
				@Override
				public void write(int b) {
					bytes.add((byte) b);
				}
			};
		}
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		StandInReader.get().attach(toReader, toSdk.writer(), () -> {
			try {
				socket.close();
			} catch (IOException e) {
			}
		});
	}
}
