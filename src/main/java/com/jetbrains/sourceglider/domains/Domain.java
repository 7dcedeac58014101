package com.jetbrains.sourceglider.domains;

import java.io.Serializable;

/**
 * Ordering uses only the first variable, so domains of different types starting at the same
 * variable compare 0 but are not equal.
 */
public class Domain implements Comparable, Serializable {

  private static final long serialVersionUID = -5412885771096812270L;
  private DomainType type;
  private int firstVar;

  Domain(DomainType type, int firstVar){
    this.type = type;
    this.firstVar = firstVar;
  }

  public DomainType getType(){
    return type;
  }

  public int getFirstVar(){
    return firstVar;
  }

  public int size(){
    return type.size();
  }

  /**
   * Shifts the domain into the right direction. A negative value would result
   * in a shift left. This means, that the start position of this domain is
   * affected by this method. Be aware that it may most likely produce
   * overlappings.
   * @param off
   *         The offset to shift with.
   */
  void shiftRight(final int off){
    this.firstVar += off;
  }

  @Override
  public int compareTo(Object o){
    return Integer.compare(firstVar, ((Domain)o).firstVar);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Domain)) return false;
    Domain that = (Domain) o;
    return this.firstVar == that.firstVar &&
      this.type == that.type;
  }

  @Override
  public int hashCode() {
    // Consistent with equals, since equal domains always share their first variable.
    return firstVar;
  }

  public String getLogID(){
    return String.valueOf(firstVar);
  }
}
