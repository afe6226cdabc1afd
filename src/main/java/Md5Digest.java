/**
 * A standard MD5 digest.
 */
public final class Md5Digest
    extends BlockDigest
{
    /**
     * The four 32-bit chaining words carry the hash state between blocks; finish writes them out
     * as the 16-byte result.
     */
    private int     hashA;
    private int     hashB;
    private int     hashC;
    private int     hashD;
    /**
     * Holds one 64-byte block as sixteen little-endian ints.
     */
    private int[]   words   = new int[16];
    /**
     * Counts the words filled so far. It runs from 0 to 15, because reaching 16 triggers
     * processBlock, which resets it.
     */
    private int     wordIndex;
    
    public Md5Digest() {
        reset();
    }
    
    protected final void processWord(byte[] bytes, int offset) {
        // Packs four bytes little-endian, low byte first. For example, bytes 01 02 03 04 become
        // 0x04030201. The & 0xff stops sign extension of negative bytes.
        words[wordIndex++] = (bytes[offset] & 0xff)     | ((bytes[offset + 1] & 0xff) << 8) |
                           ((bytes[offset + 2] & 0xff) << 16) | ((bytes[offset + 3] & 0xff) << 24);

        if (wordIndex == 16) {
            processBlock();
        }
    }

    protected final void processLength(long length) {
        // The length needs slots 14 and 15. If either is already filled, the current block is
        // processed first, so the length lands in a fresh, zeroed block.
        if (wordIndex > 14) {
            processBlock();
        }

        // The 64-bit length is split low word first into slot 14 and high word into slot 15. This
        // method does not process the block itself.
        words[14] = (int)(length);
        words[15] = (int)(length >>> 32);
    }
    
    private static void writeIntLE(int x, byte[] dOut, int dOff) {
        dOut[dOff + 0] = (byte)(x);
        dOut[dOff + 1] = (byte)(x >>> 8);
        dOut[dOff + 2] = (byte)(x >>> 16);
        // The cast to byte keeps only the low 8 bits, so >> and >>> give the same byte here.
        dOut[dOff + 3] = (byte)(x >> 24);
    }

    public final int finish(byte[] output, int outOffset) {
        // The base class finishes padding before the chaining words are read.
        digest();

        writeIntLE(hashA, output, outOffset);
        writeIntLE(hashB, output, outOffset + 4);
        writeIntLE(hashC, output, outOffset + 8);
        writeIntLE(hashD, output, outOffset + 12);

        // Resetting after output lets the same instance start a new hash right away. The caller's
        // buffer needs 16 bytes free from outOffset, and the return value is that count.
        reset();

        return 16;
    }

    public final void reset() {
        super.reset();

        // These are the standard MD5 initial chaining values.
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;

        wordIndex = 0;
        // Zeroing matters because unwritten slots must read as zero, for example the slots below
        // 14 when processLength fills a fresh block.
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    private static int rotateLeft(int x, int n) {
        // This is a 32-bit rotate. For example, rotateLeft(0x80000001, 1) gives 0x00000003,
        // because the top bit wraps around to bit 0.
        return (x << n) | (x >>> (32 - n));
    }
    
    private static int conditionalSelect(int x, int y, int z) {
    	// For each bit, takes y where x is 1 and z where x is 0. For example, x=0xF0, y=0xAA,
    	// z=0x55 gives 0xA5.
    	return ((x & y) | ((~x) & z));
    }
    
    private static int reverseConditionalSelect(int x, int y, int z) {
    	// For each bit, takes x where z is 1 and y where z is 0. Called as (b,c,d), it picks b
    	// wherever d is set.
    	return ((x & z) | (y & (~z)));
    }

    protected final void processBlock() {
        // copy the chaining state to work with
        int     a = hashA;
        // The working copies are changed through all 64 steps, and the originals are kept for the
        // addition at the end.
        int     b = hashB;
        int     c = hashC;
        int     d = hashD;
        
        // round 1
        a = rotateLeft(a + conditionalSelect(b,c,d) + words[ 0] - 0x28955b88, 7) + b; 
        // Each step mixes one register with a bit function of the other three, a message word and
        // a constant, rotates it, and adds its neighbour. Subtracting a constant gives the same
        // 32-bit result as adding its two's complement, because int arithmetic wraps.
        d = rotateLeft(d + conditionalSelect(a,b,c) + words[ 1] - 0x173848aa, 12) + a; 
        c = rotateLeft(c + conditionalSelect(d,a,b) + words[ 2] + 0x242070db, 17) + d; 
        b = rotateLeft(b + conditionalSelect(c,d,a) + words[ 3] - 0x3e423112, 22) + c;
        a = rotateLeft(a + conditionalSelect(b,c,d) + words[ 4] - 0x0a83f051, 7) + b; 
        d = rotateLeft(d + conditionalSelect(a,b,c) + words[ 5] + 0x4787c62a, 12) + a; 
        c = rotateLeft(c + conditionalSelect(d,a,b) + words[ 6] - 0x57cfb9ed, 17) + d; 
        b = rotateLeft(b + conditionalSelect(c,d,a) + words[ 7] - 0x02b96aff, 22) + c;
        a = rotateLeft(a + conditionalSelect(b,c,d) + words[ 8] + 0x698098d8, 7) + b; 
        d = rotateLeft(d + conditionalSelect(a,b,c) + words[ 9] - 0x74bb0851, 12) + a; 
        c = rotateLeft(c + conditionalSelect(d,a,b) + words[10] - 0x0000a44f, 17) + d; 
        b = rotateLeft(b + conditionalSelect(c,d,a) + words[11] - 0x76a32842, 22) + c;
        a = rotateLeft(a + conditionalSelect(b,c,d) + words[12] + 0x6b901122, 7) + b; 
        d = rotateLeft(d + conditionalSelect(a,b,c) + words[13] - 0x02678e6d, 12) + a; 
        c = rotateLeft(c + conditionalSelect(d,a,b) + words[14] - 0x5986bc72, 17) + d; 
        b = rotateLeft(b + conditionalSelect(c,d,a) + words[15] + 0x49b40821, 22) + c;
        
        // round 2
        a = rotateLeft(a + reverseConditionalSelect(b,c,d) + words[ 1] - 0x09e1da9e, 5) + b;
        // This round reads the words in a different order, starting at index 1 and stepping by 5
        // modulo 16, with rotations of 5, 9, 14 and 20.
        d = rotateLeft(d + reverseConditionalSelect(a,b,c) + words[ 6] - 0x3fbf4cc0, 9) + a;
        c = rotateLeft(c + reverseConditionalSelect(d,a,b) + words[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + reverseConditionalSelect(c,d,a) + words[ 0] - 0x16493856, 20) + c;
        a = rotateLeft(a + reverseConditionalSelect(b,c,d) + words[ 5] - 0x29d0efa3, 5) + b;
        d = rotateLeft(d + reverseConditionalSelect(a,b,c) + words[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + reverseConditionalSelect(d,a,b) + words[15] - 0x275e197f, 14) + d;
        b = rotateLeft(b + reverseConditionalSelect(c,d,a) + words[ 4] - 0x182c0438, 20) + c;
        a = rotateLeft(a + reverseConditionalSelect(b,c,d) + words[ 9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + reverseConditionalSelect(a,b,c) + words[14] - 0x3cc8f82a, 9) + a;
        c = rotateLeft(c + reverseConditionalSelect(d,a,b) + words[ 3] - 0x0b2af279, 14) + d;
        b = rotateLeft(b + reverseConditionalSelect(c,d,a) + words[ 8] + 0x455a14ed, 20) + c;
        a = rotateLeft(a + reverseConditionalSelect(b,c,d) + words[13] - 0x561c16fb, 5) + b;
        d = rotateLeft(d + reverseConditionalSelect(a,b,c) + words[ 2] - 0x03105c08, 9) + a;
        c = rotateLeft(c + reverseConditionalSelect(d,a,b) + words[ 7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + reverseConditionalSelect(c,d,a) + words[12] - 0x72d5b376, 20) + c;
        
        // round 3
        a = rotateLeft(a + (b ^ c ^ d) + words[ 5] - 0x0005c6be, 4) + b;
        // This round uses plain XOR of the three other registers and reads words starting at 5,
        // stepping by 3 modulo 16.
        d = rotateLeft(d + (a ^ b ^ c) + words[ 8] - 0x788e097f, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[14] - 0x021ac7f4, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[ 1] - 0x5b4115bc, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[ 4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[ 7] - 0x0944b4a0, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[10] - 0x41404390, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[ 0] - 0x155ed806, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[ 3] - 0x2b10cf7b, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[ 6] + 0x04881d05, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[ 9] - 0x262b2fc7, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[12] - 0x1924661b, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[ 2] - 0x3b53a99b, 23) + c;
        
        // round 4
        a = rotateLeft(a + (c ^ (b | (~d))) + words[ 0] - 0x0bd6ddbc, 6) + b;
        // The last round reads words starting at 0, stepping by 7 modulo 16.
        d = rotateLeft(d + (b ^ (a | (~c))) + words[ 7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + (a ^ (d | (~b))) + words[14] - 0x546bdc59, 15) + d;
        b = rotateLeft(b + (d ^ (c | (~a))) + words[ 5] - 0x036c5fc7, 21) + c;
        a = rotateLeft(a + (c ^ (b | (~d))) + words[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + (b ^ (a | (~c))) + words[ 3] - 0x70f3336e, 10) + a;
        c = rotateLeft(c + (a ^ (d | (~b))) + words[10] - 0x00100b83, 15) + d;
        b = rotateLeft(b + (d ^ (c | (~a))) + words[ 1] - 0x7a7ba22f, 21) + c;
        a = rotateLeft(a + (c ^ (b | (~d))) + words[ 8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + (b ^ (a | (~c))) + words[15] - 0x01d31920, 10) + a;
        c = rotateLeft(c + (a ^ (d | (~b))) + words[ 6] - 0x5cfebcec, 15) + d;
        b = rotateLeft(b + (d ^ (c | (~a))) + words[13] + 0x4e0811a1, 21) + c;
        a = rotateLeft(a + (c ^ (b | (~d))) + words[ 4] - 0x08ac817e, 6) + b;
        d = rotateLeft(d + (b ^ (a | (~c))) + words[11] - 0x42c50dcb, 10) + a;
        c = rotateLeft(c + (a ^ (d | (~b))) + words[ 2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + (d ^ (c | (~a))) + words[ 9] - 0x14792c6f, 21) + c;
        
        // Adding the block result onto the prior state, rather than replacing it, chains each
        // block to every block before it.
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
            
        // reset the offset and clean out the word buffer.
        wordIndex = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }
}
