/**
 * The frame of a digest that works on 32-bit words: bytes are gathered four at a time into
 * processWord, and digest() pads the message the MD5 way (0x80, zeros, then the bit length).
 */
public abstract class BlockDigest {
	private final byte[] wordBuffer = new byte[4];
	private int wordBufferOffset;
	private long byteCount;

	public void update(final byte in) {
		this.wordBuffer[this.wordBufferOffset++] = in;
		if (this.wordBufferOffset == this.wordBuffer.length) {
			// A word is handed on as soon as four bytes are in, always from offset 0 of the
			// buffer.
			this.processWord(this.wordBuffer, 0);
			this.wordBufferOffset = 0;
		}
		this.byteCount++;
	}

	public void update(final byte[] in, final int off, final int len) {
		for (int i = 0; i < len; ++i) {
			this.update(in[off + i]);
		}
	}

	/**
	 * Clears only this class's count and word buffer.
	 */
	public void reset() {
		this.byteCount = 0;
		this.wordBufferOffset = 0;
		for (int i = 0; i < this.wordBuffer.length; ++i) {
			this.wordBuffer[i] = 0;
		}
	}

	/**
	 * Pads the message and compresses the last block; the result is left in the subclass's state.
	 */
	public void digest() {
		// The length is taken before the padding bytes raise byteCount.
		final long bitLength = this.byteCount << 3;
		this.update((byte) 0x80);
		// Zeros go in only until the pending word is full; after 5 bytes, 0x80 and two zeros
		// complete the second word.
		while (this.wordBufferOffset != 0) {
			this.update((byte) 0);
		}
		this.processLength(bitLength);
		this.processBlock();
	}

	protected abstract void processWord(byte[] in, int offset);

	protected abstract void processLength(long bitLength);

	protected abstract void processBlock();
}
