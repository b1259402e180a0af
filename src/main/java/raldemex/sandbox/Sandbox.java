/*
 * Runs a scratch program that puts a sample byte array through hex-string and byte-merging
 * conversions and prints the results, alongside Serial, BigInteger and Hashtable calls. The helper
 * methods are static and share no state; main drives them in sequence.
 */
package raldemex.sandbox;

import java.math.BigInteger;
import java.util.Hashtable;

import raldemex.rfid.Serial;
import raldemex.utils.ByteUtils;
import static raldemex.utils.ByteUtils.*;

public class Sandbox {
	/**
	 * Return an entire array as string
	 */
	public static String toHexString(byte[] data){
		String result = "";
		
		// Stops one short of the end so the last byte is added only after the length check; an
		// empty array yields "".
		for(int i = 0; i < data.length-1; i++){
			result += ByteUtils.byteToHex(data[i]);
		}
		
		if(data.length > 0)
			result += ByteUtils.byteToHex(data[data.length-1]);
		
		return result;
	}
	
	public static int mergeBytes(byte... bytes){
		int result = 0;
		
		// Big-endian: each byte shifts by eight bits per position from the end, so {0x01, 0x02}
		// gives 256 + 2 = 258.
		for(int i = 0; i < bytes.length; i++)
			result += unsignedByteToInt(bytes[i]) << 8*(bytes.length-(i+1));
		
		return result;
	}
	
	public static int byteArrayToInt(byte... bytes){
		int result = 0;
		
		// Pairs are ORed into the same low sixteen bits without further shifting; an odd final
		// byte is ORed alone.
		for(int i = 0; i < bytes.length; i+=2)
			if(!(i+1 < bytes.length))
				result |= unsignedByteToInt(bytes[i]);
			else
				result |= mergeBytes(bytes[i], bytes[i+1]);
		
		return result;
	}
	
	public static void main(String[] args){
		byte bytes[] = {-2, 3, 4, 3, -2, 3, -28, 84};
		range(0, bytes.length/2-1, bytes);
		range(bytes.length/2, -1, bytes);
		System.out.println(byteArrayToHex(bytes));
		System.out.println(toHexString(bytes));
		// Three 0xFF bytes merge to 16777215, so this prints 16777216.
		System.out.println(mergeBytes((byte)-1, (byte)-1, (byte)-1) + 1);
		int test = unsignedByteToInt((byte)0x01);
		System.out.println(String.format("%07d", test));
		System.out.println(Integer.toHexString(test));
		
		Serial s = new Serial(bytes);
		System.out.println(s.toInteger());
		
		BigInteger n = new BigInteger(bytes);
		new BigInteger(bytes);
		n.hashCode();
		System.out.println(n.hashCode());
		
		Hashtable numbers = new Hashtable();
		numbers.put("one",  new Integer(1));
		// Reusing the key replaces the earlier value, so the lookup below prints 2.
		numbers.put("one",  new Integer(2));
		
		System.out.println(numbers.get("one"));
	}
}
