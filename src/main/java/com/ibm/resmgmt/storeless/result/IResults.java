/*
 * Read-only view of violations grouped by violated specification, with a total count and a
 * condensed form.
 */
package com.ibm.resmgmt.storeless.result;

import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;

import java.util.Set;

public interface IResults {
  public Set<ITemporalSpecification> violated();
  public Set<SpecificationViolation> violations(ITemporalSpecification spec);
  public int size();
  public IResults condense();
}
