package com.jetbrains.cidr.lang.dfa;

import com.intellij.rml.dfa.attributes.Attribute;
import com.intellij.rml.dfa.attributes.DfaTuple;
import com.intellij.rml.dfa.ir.IrLocation;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Map;

/**
 * Storage for DFA input relations
 * <p>
 * Stores DFA tuples grouped by attribute (function name).
 * Stores a locations database.
 * Also it checks for the "TooComplex" relation.
 */
public class OCDFAInput {

  private final MultiMap<Attribute, DfaTuple> tuples;
  private final Map<Attribute, IrLocation> locations;
  private static final String TooComplexRelationName = "TooComplex";

  /**
   * Both maps are kept and returned as the same instances, so changes made by callers are seen
   * here.
   */
  public OCDFAInput(MultiMap<Attribute, DfaTuple> tuples, Map<Attribute, IrLocation> locations) {
    this.tuples = tuples;
    this.locations = locations;
  }

  public MultiMap<Attribute, DfaTuple> getTuples() {
    return tuples;
  }

  public Map<Attribute, IrLocation> getLocations() {
    return locations;
  }

  /**
   * Checks <code>TooComplex</code> message
   * <p>
   * @return true if the file-level description is too large to process
   */
  public boolean isTooComplex() {
    // Only the file-level tuples, stored under the null key, are searched for the TooComplex
    // relation. A TooComplex tuple filed under a function does not count.
    return ContainerUtil.exists(tuples.get(null), it -> it.getRelation().equals(TooComplexRelationName));
  }
}
