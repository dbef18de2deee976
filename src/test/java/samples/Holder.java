/*
 * Sample code for access paths: a field store of a parameter, a read through two fields, and a
 * read of an array element.
 */
package samples;

import java.io.FileInputStream;

public class Holder {
  FileInputStream in;
  Holder next;

  static void alias(Holder h, FileInputStream s, FileInputStream[] arr) {
    h.in = s;
    FileInputStream t = h.next.in;
    FileInputStream u = arr[0];
  }
}
