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
}
