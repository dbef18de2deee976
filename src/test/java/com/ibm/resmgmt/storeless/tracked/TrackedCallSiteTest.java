/*
 * Checks that the exceptional mark of a tracked call site is part of its identity, and that the
 * mark survives when the site is rebuilt with new access paths.
 */
package com.ibm.resmgmt.storeless.tracked;

import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAccessPath;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TrackedCallSiteTest {

  @Test
  void newPathsKeepTheExceptionalMarkAndTheMarkTellsFactsApart() {
    ITrackedCallSite normal = TrackedCallSite.make(AccessPath.localAP(3), null, mustClose);
    ITrackedCallSite exceptional = TrackedCallSite.makeExceptional(normal);
    // Marking a fact exceptional makes it unequal to the normal one; makeNormal removes the mark
    // and restores equality.
    assertNotEquals(normal, exceptional);
    assertEquals(normal, TrackedCallSite.makeNormal(exceptional));

    Set<IAccessPath> paths = Set.of(AccessPath.localAP(4), AccessPath.returnValue());
    // Building from an exceptional fact with a new path set keeps the mark and the rule, and takes
    // the given paths.
    ITrackedCallSite moved = TrackedCallSite.make(exceptional, paths);
    assertTrue(moved.isExceptional());
    assertEquals(paths, moved.getAPSet());
    assertEquals(mustClose, moved.spec());
  }
}
