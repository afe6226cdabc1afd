/*
 * Hex-encodes byte arrays with one shared HexEncoder into an in-memory buffer and returns the
 * encoded bytes; an IOException from the encoder is rethrown unchecked.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HexCodec {
	private static final HexEncoder encoder;

	static {
		encoder = new HexEncoder();
	}

	public static byte[] toHex(final byte[] data) {
		// A null array throws NullPointerException at data.length.
		return toHexRange(data, 0, data.length);
	}

	private static byte[] toHexRange(final byte[] data, final int off,
			final int length) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			HexCodec.encoder.encode(data, off, length, out);
		} catch (IOException ex) {
			throw new RuntimeException("exception encoding Hex string: " + ex);
		}
		return out.toByteArray();
	}
}
