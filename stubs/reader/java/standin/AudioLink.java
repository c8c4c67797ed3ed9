package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the card reader on the audio jack. It hears the 16-bit samples the SDK plays (which
 * Robolectric's own AudioTrack shadow drops): 10 samples a bit, a 1 when samples 4 and 5 of the
 * bit differ, bytes least significant bit first, each followed by its parity bit. A write that
 * starts with a 0 bit is the power-on burst, which switches the reader on; one that starts with
 * 1 bits is a frame (0xAA, length, data, check, 0xFF), whose data goes to StandInReader.
 * The reader's replies reach the phone's microphone (ShadowAudioRecord) in a plain encoding that
 * the native stand-in stubs/native/audiodecode.c decodes: each byte as 8 samples, least
 * significant bit first, +16384 for a 1 and -16384 for a 0; a sample of 0 is silence.
 * Registered for every test in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class AudioLink extends ShadowAudioTrack {
	private PipedOutputStream toReader;
	private final ConcurrentLinkedQueue<Short> mic = new ConcurrentLinkedQueue<>();

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws IOException {
		int[] bits = new int[size / 10];
		for (int k = 0; k < bits.length; k++)
			bits[k] = data[offset + 10 * k + 4] != data[offset + 10 * k + 5] ? 1 : 0;
		int p = 0;
		while (p < bits.length && bits[p] == 1)
			p++;
		if (p == 0) {
			powerOn();
			return size;
		}
		byte[] f = new byte[(bits.length - p) / 9];
		for (int i = 0; i < f.length; i++)
			for (int j = 0; j < 8; j++)
				f[i] |= bits[p + 9 * i + j] << j;
		int len = f.length < 3 ? -1 : ((f[1] & 0x3F) << 8) | (f[2] & 0xFF);
		byte x = 0;
		for (int i = 1; i < len + 3 && len + 5 <= f.length; i++)
			x ^= f[i];
		// a frame spoilt on the way is dropped, as the reader would
		if (len >= 0 && len + 5 <= f.length && (f[0] & 0xFF) == 0xAA && x == f[len + 3])
			toReader.write(f, 3, len);
		return size;
	}

	private void powerOn() throws IOException {
		PipedInputStream in = new PipedInputStream(4096);
		toReader = new PipedOutputStream(in);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				int n = 0;
				Short s;
				while (n < size && (s = mic.poll()) != null)
					buf[off + n++] = s;
				if (n > 0)
					return n;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				n = Math.min(size, 441);
				Arrays.fill(buf, off, off + n, (short) 0);
				return n;
			}
		});
		StandInReader.get().attach(in, new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = off; i < off + len; i++)
					for (int j = 0; j < 8; j++)
						mic.add((short) (((b[i] >> j) & 1) == 1 ? 16384 : -16384));
				mic.add((short) 0);
			}
		}, null);
	}
}
