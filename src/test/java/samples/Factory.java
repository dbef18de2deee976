/*
 * Sample factories for the factory filters; they differ in being static or instance methods,
 * public or not, and in returning a stream or a String.
 */
package samples;

import java.io.FileInputStream;
import java.io.IOException;

public class Factory {
  public static FileInputStream open(String f) throws IOException {
    return new FileInputStream(f);
  }

  public FileInputStream reopen(String f) throws IOException {
    return open(f);
  }

  static FileInputStream hidden(String f) throws IOException {
    return open(f);
  }

  public static String name() {
    return "";
  }
}

/**
 * Package-private and abstract, so class filters that require concrete public classes reject it.
 */
abstract class Hidden {
}
