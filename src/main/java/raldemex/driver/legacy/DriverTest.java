/*
 * Runs the same manual round trip as the other test. It opens device 0, sends a fixed five-byte
 * command, reads a six-byte reply, prints both in hex, compares the reply with an expected
 * sequence and closes the handle.
 */
package raldemex.driver.legacy;

import raldemex.driver.Driver;
import raldemex.utils.ByteUtils;

public class DriverTest
{
  public static void main(String[] args) {
    System.out.println("RFID Driver test:");
    long rfid_device = Driver.rfid_open(0);
    System.out.println("- rfid pointer: " + rfid_device);
    // A zero handle skips all further calls.
    if (rfid_device == 0) {
      System.out.println("- no device found :(");
    }
    else {
      byte[] req_search = { (byte) 0x05, (byte) 0xFF, (byte) 0x69, (byte) 0x89, (byte) 0x01 };
      byte[] res = new byte[6];
      System.out.print("- command to send: ");
      System.out.println(ByteUtils.byteArrayToHex(req_search));
      int sent_len = Driver.rfid_requestOUT(rfid_device, req_search, req_search.length);
      int size = Driver.rfid_requestIN(rfid_device, res, res.length);
      System.out.println("- got out len: " + sent_len);
      System.out.println("- got in len: " + size);
      System.out.print("- got result: ");
      System.out.println(ByteUtils.byteArrayToHex(res));
      byte[] corr_res = { (byte) 0x06, (byte) 0x00, (byte) 0x69, (byte) 0x00, (byte) 0xF6, (byte) 0xFA };
      System.out.println("- correct answer: " + ByteUtils.sameContents(corr_res, res));

      Driver.rfid_close(rfid_device);
      System.out.println("Test completed.");

    }
  }
}
