/*
 * Holds an immutable temporal property: a source filter, a sink filter, whether the sink must
 * always or must never follow the source, and whether the receiver relates the two calls.
 * Instances come only from the static factories, each of which asserts that both filters are
 * non-null. equals and hashCode cover all four fields, so two specifications built from equal
 * filters and flags are interchangeable as set members or map keys.
 */
package com.ibm.resmgmt.storeless.spec;

public final class TemporalSpecification implements ITemporalSpecification {

  private final IMethodFilter source;
  private final IMethodFilter sink;
  private final Kind kind;

  private final boolean useReceiver;

  private TemporalSpecification(final IMethodFilter source, final IMethodFilter sink,
                                final Kind kind, final boolean useReceiver) {
    this.source = source;
    this.sink = sink;
    this.kind = kind;
    this.useReceiver = useReceiver;
  }

  public static ITemporalSpecification mustFollow(final IMethodFilter source,
                                                  final IMethodFilter sink,
                                                  final boolean useReceiver) {
    assert source != null && sink != null;
    return new TemporalSpecification(source, sink, Kind.MUST_ALWAYS_FOLLOW, useReceiver);
  }

  public static ITemporalSpecification mustNotFollow(final IMethodFilter source,
                                                     final IMethodFilter sink,
                                                     final boolean useReceiver) {
    assert source != null && sink != null;
    return new TemporalSpecification(source, sink, Kind.MUST_NEVER_FOLLOW, useReceiver);
  }

  /**
   * Takes the kind as a parameter for callers that already hold it, instead of picking one of the
   * two fixed factories.
   */
  public static ITemporalSpecification spec(final IMethodFilter source, final IMethodFilter sink,
                                            final Kind kind, final boolean useReceiver) {
    assert source != null && sink != null;
    return new TemporalSpecification(source, sink, kind, useReceiver);
  }

  @Override
  public Kind kind() {
    return kind;
  }

  @Override
  public IMethodFilter sinkFilter() {
    return sink;
  }

  @Override
  public IMethodFilter sourceFilter() {
    return source;
  }

  @Override
  public boolean useReceiver() {
    return useReceiver;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o instanceof TemporalSpecification) {
      final TemporalSpecification s = (TemporalSpecification) o;
      // Filter equality is delegated to the filters, so two SetFilters with the same accepted
      // references compare equal here.
      return s.kind == this.kind && s.useReceiver == useReceiver
          && s.source.equals(source) && s.sink.equals(sink);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Enum hash codes are identity-based, so this value is stable within one run but can differ
    // between runs.
    return (this.source.hashCode() + this.sink.hashCode()) * this.kind.hashCode()
        + (useReceiver ? 113 : 379);
  }

  @Override
  public String toString() {
    // Renders as "source --> sink" for must-follow and "source !--> sink" for must-not-follow.
    return source + " " + (kind == Kind.MUST_ALWAYS_FOLLOW ? "-->" : "!-->") + " " + sink;
  }

}
