package samples;

import java.io.FileInputStream;
import java.io.IOException;

/** A stream known under five paths is tracked; under six it is dropped. */
public class Names {
  Object a, b, c, d, e;

  public static void fivePaths(String f) throws IOException {
    Names n = new Names();
    FileInputStream in = new FileInputStream(f);
    n.a = in; n.b = in; n.c = in; n.d = in;
  }

  public static void sixPaths(String f) throws IOException {
    Names n = new Names();
    FileInputStream in = new FileInputStream(f);
    n.a = in; n.b = in; n.c = in; n.d = in; n.e = in;
  }
}
