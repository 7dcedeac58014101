/*
 * Represents a keyed attribute with a domain type, an optional source location and a display name.
 * Attributes order numerically when keys parse as longs or are -inf or +inf, and equality uses
 * only key and type.
 */
package com.jetbrains.sourceglider.atttributes;

import com.jetbrains.sourceglider.domains.DomainType;
import com.jetbrains.sourceglider.utils.PrettyName;

public class Attribute implements Comparable {
  private String key;
  private DomainType type;
  private String compUnitPath;
  private int srcPos;
  private int srcLength;
  private PrettyName prettyName;

  public Attribute(String key, DomainType type, String compUnitPath, int srcPos, int srcLength, PrettyName prettyName){
    this.key = key;
    this.type = type;
    this.compUnitPath = compUnitPath;
    this.srcPos = srcPos;
    this.srcLength = srcLength;
    this.prettyName = prettyName;
  }

  public String getKey(){
    return key;
  }

  public DomainType getType(){
    return type;
  }

  public void setType(DomainType type){
    this.type = type;
  }

  public String getCompUnitPath(){
    return compUnitPath;
  }

  public int getSrcPos(){
    return srcPos;
  }

  public int getSrcLength(){
    return srcLength;
  }

  public PrettyName getPrettyName(){
    return prettyName;
  }

  /**
   * Revealable requires a revealable type, a non-null path and a position other than -1.
   */
  public boolean isRevealable(){
    return type.isRevealable() && compUnitPath != null && srcPos != -1;
  }

  @Override
  public String toString(){
    return prettyName.getMarked();
  }

  /**
   * Numeric keys sort by value, so "9" precedes "10"; two non-numeric keys compare as strings, and
   * any numeric key sorts before a non-numeric one.
   */
  @Override
  public int compareTo(Object obj){
    Long i1 = getInt(key);
    Long i2 = getInt(((Attribute)obj).key);
    if(i1 == Long.MAX_VALUE && i2 == Long.MAX_VALUE){
      return key.compareTo(((Attribute)obj).key);
    } else{
      return Long.compare(i1, i2);
    }
  }

  /**
   * Clamps to the range -2^33 to 2^33-4, with -inf and +inf at the ends, so "99999999999" becomes
   * 8589934588, equal to +inf; unparsable keys return Long.MAX_VALUE.
   */
  private static Long getInt(String s){
    if(s.equals("-inf")) return -(1L << 33);
    if(s.equals("+inf")) return +(1L << 33) - 4;
    try{
      long from = Long.parseLong(s); // May be out of bounds
      return  Math.max(-(1L << 33), Math.min(+(1L << 33) - 4, from));
    }catch (NumberFormatException e){
      return Long.MAX_VALUE;
    }
  }

  /**
   * Position, path and name are ignored, so attributes with equal key and type are equal; hashCode
   * uses the same two fields.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Attribute)) return false;
    Attribute that = (Attribute) o;
    return key.equals(that.key) &&
      type == that.type;
  }

  @Override
  public int hashCode() {
    return key.hashCode() * 31 + type.hashCode();
  }
}
