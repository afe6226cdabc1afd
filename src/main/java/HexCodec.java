import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HexCodec {
	private static final HexEncoder encoder;

	static {
		encoder = new HexEncoder();
	}

	public static byte[] toHex(final byte[] result) {
		return toHexRange(result, 0, result.length);
	}

	private static byte[] toHexRange(final byte[] array, final int n,
			final int n2) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			HexCodec.encoder.encode(array, 0, n2, out);
		} catch (IOException ex) {
			throw new RuntimeException("exception encoding Hex string: " + ex);
		}
		return out.toByteArray();
	}
}
