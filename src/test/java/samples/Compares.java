/*
 * Sample methods whose leaks depend on how the analysis treats comparing the tracked stream with
 * itself or with an alias of it.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class Compares {
  public static int withItself(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // The self-comparison is always true, so the method returns with the stream never closed.
    if (in == in) {
      return 1;
    }
    return 2;
  }

  public static void withAnArrayElement(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    FileInputStream[] all = {in};
    // all[0] holds the same stream, so the method returns before reaching the close.
    if (in == all[0]) {
      return;
    }
    in.close();
  }
}
