package com.jetbrains.sourceglider.domains;

import java.io.Serializable;

/**
 * A kind of value the analysis relates (objects, pointers, constants, ...): its name, how many
 * variables one domain of the kind takes, and whether its values can be shown in the source.
 * Types are compared by identity, one instance per kind.
 */
public class DomainType implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final int size;
  private final boolean revealable;

  public DomainType(String name, int size, boolean revealable) {
    this.name = name;
    this.size = size;
    this.revealable = revealable;
  }

  public String getName() {
    return name;
  }

  public int size() {
    return size;
  }

  public boolean isRevealable() {
    return revealable;
  }

  @Override
  public String toString() {
    return name;
  }

  /** Bits of a domain whose values the symbol table collects by name (strings, numbers): up to 2^32 values. */
  private static final int GENERIC_DOMAIN_SIZE = 32;

  /**
   * The domain type named [name] that the symbol table holds; a new generic one, which the symbol
   * table then holds, where it has none.
   */
  public static DomainType createGenericDomainType(String name, com.jetbrains.sourceglider.symtable.SymbolTable symbolTable) {
    DomainType type = symbolTable.getDomainType(name);
    if (type == null) {
      type = new DomainType(name, GENERIC_DOMAIN_SIZE, false);
      symbolTable.addDomainType(type);
    }
    return type;
  }
}
