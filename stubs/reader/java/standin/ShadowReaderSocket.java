package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for the card reader's end of a Bluetooth RFCOMM link: every socket the SDK connects
 * under Robolectric is answered by StandInReader on the socket's piped streams. Registered for
 * every test in robolectric.properties.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	@RealObject
	BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		StandInReader.get().attach(getOutputStreamSink(), getInputStreamFeeder(), () -> {
			try {
				socket.close();
			} catch (IOException e) {
			}
		});
	}
}
