package samples;

/** Two chains of calls, one written caller first and one callee first, for expand. */
public class Chain {
  static void a() { b(); }
  static void b() { c(); }
  static void c() { d(); }
  static void d() { }

  static void w() { }
  static void x() { w(); }
  static void y() { x(); }
  static void z() { y(); }
}
