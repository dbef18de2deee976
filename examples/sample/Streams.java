/*
 * Three ways of using a FileInputStream: leak never closes it and readAfterClose reads it after
 * close(), so each breaks one of the example's rules, while closedInFinally breaks neither.
 */
package sample;

import java.io.FileInputStream;
import java.io.IOException;

/** The program that the README's example analyses. */
public class Streams {
  public static int leak(String name) throws IOException {
    FileInputStream in = new FileInputStream(name);
    return in.read();
  }

  public static int closedInFinally(String name) throws IOException {
    FileInputStream in = new FileInputStream(name);
    try {
      return in.read();
    } finally {
      in.close();
    }
  }

  public static int readAfterClose(String name) throws IOException {
    FileInputStream in = new FileInputStream(name);
    in.close();
    return in.read();
  }
}
