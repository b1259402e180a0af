package raldemex.utils;

import java.util.Arrays;

/**
 * Byte array helpers for building and reading the reader's frames.
 */
public class ByteUtils {
	/**
	 * Return's an hexadecimal representation of a byte.
	 * An extra 0 is left as prefix in case of length less than 2.
	 */
	public static String byteToHex(byte b){
		int i = b & 0xff; // when converting from byte to int, int is sign extended, so mask it
		String result = Integer.toHexString(i);
		result = result.toUpperCase();
		if(result.length() < 2)
			result = "0" + result;
		return result;
	}
	
	/**
	 * Returns the array as string optimized for human reading (commas and brackets)
	 */
	public static String byteArrayToHex(byte[] data){
		String result = "[";
		
		// The loop stops one byte short so the last byte gets no trailing comma; an empty array
		// prints [].
		for(int i = 0; i < data.length-1; i++)
			result += byteToHex(data[i]) + ", ";
		
		if(data.length > 0)
			result += byteToHex(data[data.length-1]);
		
		result += "]";
		
		return result;
	}
	
	public static byte[] range(int from, int to, byte[] original){
		
		if(to < 0 || to >= original.length)
			to = original.length-1;
		
		if(to < from){
			// A negative or oversized "to" is clamped to the last index first, so this check only
			// sees a real reversed range; the result is null, not an empty array.
			System.err.println("You bastard, to (" + to + ") should never be smaller than from (" + from + ")!");
			return null;
		}
		
		// Bounds are inclusive: from 2, to 4 copies three bytes. A negative "from" still reaches
		// arraycopy and throws.
		int new_size = to-from+1;
		byte[] result = new byte[new_size];
		System.arraycopy(original, from, result, 0, new_size);
		
		return result;
	}
	
	public static int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	}
	
	public static boolean sameContents(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
	
	/**
	 * Returns b followed by rest.
	 */
	public static byte[] cons(int b, byte[] rest) {
		// The cast keeps only the low 8 bits of b.
		return concat(new byte[]{(byte) b}, rest);
	}
	
	/**
	 * Returns head followed by rest.
	 */
	public static byte[] consTo(byte[] rest, byte... head) {
		return concat(head, rest);
	}
	
	public static byte[] appendTo(byte[] a, byte... tail) {
		return concat(a, tail);
	}
	
	public static byte[] concat(byte[] a, byte[] b) {
		// copyOf pads the result with zeros, which b then overwrites.
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	
	/**
	 * Reverses the bytes inside each n-byte block; data holds whole blocks.
	 */
	public static byte[] reverseEvery(byte[] data, int n) {
		byte[] result = new byte[data.length];
		for(int i = 0; i < data.length; i++)
			result[i] = data[i - i % n + n - 1 - i % n];
		return result;
	}
	
	/**
	 * A time as its two bytes, MSB first.
	 */
	public static byte[] timeToA(int time) {
		// Only the low 16 bits are kept: 300 gives 01 2C.
		return new byte[]{(byte) (time >> 8), (byte) time};
	}
}
