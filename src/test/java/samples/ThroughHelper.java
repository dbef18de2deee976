/*
 * Sample where the exception that skips a close is thrown two calls down, from check into thrower.
 * The analysis therefore has to carry the exceptional path back across calls.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class ThroughHelper {
  static void thrower(int n) throws IOException {
    if (n < 0) throw new IOException("bad");
  }
  static void check(FileInputStream s, int n) throws IOException {
    thrower(n);
  }
  public static void leakThroughHelper(String f, int n) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // If thrower throws, control leaves before close and the stream leaks; the tests report this
    // method.
    check(in, n);
    in.close();
  }
  public static void closedThroughHelper(String f, int n) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      // The finally closes the stream on both the normal and the exceptional return from check.
      check(in, n);
    } finally {
      in.close();
    }
  }
}
