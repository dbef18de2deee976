/*
 * Sample code where streams leak when an exception is thrown. open stores a new stream in a field
 * and may then throw, and the callers drop the stream on the error path.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class Catches {
  FileInputStream in;

  static void open(Catches h, String f, int n) throws IOException {
    h.in = new FileInputStream(f);
    // Throwing after the stream is stored in h.in leaves it open for the caller; the tests report
    // this leak at open.
    if (n < 0) throw new IOException("bad");
  }

  public static void openTwice(String f, int n) throws IOException {
    Catches a = new Catches();
    Catches b = new Catches();
    try {
      open(a, f, n);
      a.in.close();
      open(b, f, n);
      b.in.close();
    } catch (IOException e) {
      a.in = null;
      b.in = null;
    }
  }

  static void use(FileInputStream s, int n) {
    if (n < 0) throw new IllegalStateException();
  }

  public static void swallowed(String f, int n) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      use(in, n);
    } catch (Throwable t) {
      return;
    }
    in.close();
  }
}
