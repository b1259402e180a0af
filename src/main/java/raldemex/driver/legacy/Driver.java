/*
 * Repeats the same native RFID bindings in the legacy package, loading the same Driver library.
 */
package raldemex.driver.legacy;

public class Driver
{
  static {
    System.loadLibrary("Driver");
  }

  public static native long rfid_open(int index);
  public static native int rfid_requestIN(long rfid, byte[] data, int size);
  public static native int rfid_requestOUT(long rfid, byte[] data, int size);
  public static native void rfid_close(long rfid);
}
