package com.ibm.resmgmt.storeless.spec;

/**
 * Pairs source and sink method filters with a rule that the sink must either always or never
 * follow the source.
 */
public interface ITemporalSpecification {

  /**
   * Retrieve whether the property states that the sink must always follow
   * the source, or must never follow it.
   */
  Kind kind();

  /**
   * Retrieve the filter that defines the sink methods of the property.
   *
   * @return the filter for the sink functions.
   */
  IMethodFilter sinkFilter();

  /**
   * Retrieve the filter that defines the source methods of the property.
   *
   * @return the filter for the source functions.
   */
  IMethodFilter sourceFilter();


  /**
   * @return whether the receiver is used when relating source and sink calls.
   */
  boolean useReceiver();

  enum Kind {
    MUST_ALWAYS_FOLLOW, MUST_NEVER_FOLLOW
  }

}
