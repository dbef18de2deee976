/*
 * Sample methods that open a FileInputStream and either leak it on some path or close it on every
 * path, plus one that reads after closing. The tests expect reports for leak, leakWhenReadThrows,
 * storedInDyingObject and readAfterClose.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class Leaks {
  static FileInputStream kept;
  Object holder;

  public static int leak(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // Nothing closes the stream, so it leaks on every path.
    return in.read();
  }

  public static int closedInFinally(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    try {
      return in.read();
    } finally {
      in.close();
    }
  }

  public static int leakWhenReadThrows(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // If read throws, close is skipped and the stream leaks on that exceptional path.
    int b = in.read();
    in.close();
    return b;
  }

  public static void nullChecked(String f, boolean open) throws IOException {
    // A stream exists only when open is true, and the null check then lets it be closed.
    FileInputStream in = open ? new FileInputStream(f) : null;
    if (in != null) {
      in.close();
    }
  }

  static void closeIt(FileInputStream s) throws IOException {
    s.close();
  }

  public static void closedByHelper(String f) throws IOException {
    closeIt(new FileInputStream(f));
  }

  public static void storedInStatic(String f) throws IOException {
    // A stream in a static field stays reachable after return, and no leak is reported for it.
    kept = new FileInputStream(f);
  }

  public static void storedInDyingObject(String f) throws IOException {
    Leaks l = new Leaks();
    // The holder object dies at return, so the stream it holds is lost; the tests report this as a
    // leak.
    l.holder = new FileInputStream(f);
  }

  public static int readAfterClose(String f) throws IOException {
    FileInputStream in = new FileInputStream(f);
    // The stream is closed before the read, which breaks the noReadAfterClose rule.
    in.close();
    return in.read();
  }
}
