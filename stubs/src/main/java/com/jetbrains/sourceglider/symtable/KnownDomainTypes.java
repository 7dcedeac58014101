// Stand-in for the sourceglider data-flow engine's KnownDomainTypes: the names of the domains the engine's relations range over.
package com.jetbrains.sourceglider.symtable;

public final class KnownDomainTypes {
  /** Objects of the code: expressions, calls, conditions. */
  public static final String DOM_OBJECTS = "O";
  /** Constant values and allocations. */
  public static final String DOM_CONSTANTS = "C";
  /** Variables. */
  public static final String DOM_POINTERS = "V";
  /** Statements, one per context. */
  public static final String DOM_BIG_INTEGERS = "S";
  /** Functions. */
  public static final String DOM_METHODS = "M";
  /** Control-flow nodes without context. */
  public static final String DOM_INTEGERS = "I";

  private KnownDomainTypes() {
  }
}
