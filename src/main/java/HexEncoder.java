import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes as lowercase hexadecimal, two digits a byte.
 */
public final class HexEncoder {
	private static final byte[] DIGITS = "0123456789abcdef".getBytes();

	public final void encode(final byte[] data, final int off, final int length,
			final OutputStream out) throws IOException {
		for (int i = off; i < off + length; ++i) {
			// The mask drops the sign bits that >> copies from a negative byte; 0xAB gives digit
			// indexes 10 and 11, "ab".
			out.write(DIGITS[(data[i] >> 4) & 0x0f]);
			out.write(DIGITS[data[i] & 0x0f]);
		}
	}
}
