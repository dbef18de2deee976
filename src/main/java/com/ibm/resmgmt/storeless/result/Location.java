/*
 * Identifies a program point by its enclosing method reference and source line number, derived
 * from either a call site or the last instruction of a basic block. Equality and hashing use only
 * these two values, so distinct instructions on the same line of the same method are equal.
 * CondensedResults relies on this when merging violations by origin.
 */
package com.ibm.resmgmt.storeless.result;

import com.ibm.wala.cfg.IBasicBlock;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.ShrikeBTMethod;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.util.intset.IntSet;

@SuppressWarnings("restriction")
public final class Location {
  private final MethodReference context;
  private final int lineNumber;
  
  private Location(IMethod method, int instructionIndex) {
    this.context = method.getReference();
    this.lineNumber = line(method, instructionIndex);
  }
  
  Location(CallSite cs) {
    this(cs.getNode().getMethod(), instructionIndex(cs));
  }

  Location(IBasicBlock<?> block) {
    this(block.getMethod(), block.getLastInstructionIndex());
  }

  /**
   * Looks up the call instruction indices for this site in the node's IR and takes the single
   * expected index.
   */
  private static final int instructionIndex(CallSite cs) {
    IntSet siteIndices =
      cs.getNode().getIR().getCallInstructionIndices(cs.getSite());
    assert siteIndices.size() == 1;
    return siteIndices.intIterator().next();
  }
  
  /**
   * Maps an instruction index to a bytecode index and then to a source line. A negative index, a
   * method without Shrike bytecode, or an unreadable class file all give -1.
   */
  private static final int line(IMethod method, int instructionIndex) {
    if (instructionIndex >= 0 && method instanceof ShrikeBTMethod) {
      try {
        return method.getLineNumber(((ShrikeBTMethod)method).
            getBytecodeIndex(instructionIndex));
      } catch (InvalidClassFileException e) {
        return -1;
      }
    }
    return -1;
  }
  
  public MethodReference context() {
    return context;
  }
  
  public int lineNumber() {
    return lineNumber;
  }
  
  public String toString() {
    // Line numbers that are zero or negative print as unknown.
    return context.getSignature() + ": " +
      (lineNumber > 0 ? lineNumber : "<unknown line number>");
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((context == null) ? 0 : context.hashCode());
    result = prime * result + lineNumber;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Location other = (Location) obj;
    if (context == null) {
      if (other.context != null) return false;
    } else if (!context.equals(other.context)) return false;
    if (lineNumber != other.lineNumber) return false;
    return true;
  }
}
