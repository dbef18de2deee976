/*
 * Like ReturnsOpen, except that the handler rethrows without closing, so a failing check leaves
 * the new stream open; the tests report this leak in open.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class ReturnsOpenLeaky {
  static void check(FileInputStream s, int n) throws IOException {
    if (n < 0) throw new IOException("bad");
  }
  static FileInputStream open(String f, int n) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      check(in, n);
    } catch (IOException e) {
      // There is no close here, so the stream is lost whenever check throws.
      throw e;
    }
    return in;
  }
  public static int use(String f, int n) throws IOException {
    FileInputStream in = open(f, n);
    try {
      return in.read();
    } finally {
      in.close();
    }
  }
}
