/*
 * Names a relation together with an ordered array of domain types. Two signatures are equal when
 * their names match and their type arrays match element by element.
 */
package com.jetbrains.sourceglider.relations;

import com.jetbrains.sourceglider.domains.DomainType;

import java.util.Arrays;

public class RelationSignature {
  private String name;
  private DomainType[] types;

  public RelationSignature(String name, DomainType[] types){
    this.name = name;
    this.types = types;
  }

  public String getName(){
    return name;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public DomainType[] getTypes(){
    return types;
  }

  public DomainType getType(int index){
    return types[index];
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RelationSignature)) return false;
    RelationSignature that = (RelationSignature) o;
    return this.name.equals(that.name) && Arrays.equals(this.types, that.types);
  }

  @Override
  public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (types != null ? Arrays.hashCode(types) : 0);
    return result;
  }

  /**
   * Returns the names in input order; an empty input gives an empty array.
   */
  public static String[] getSignatureNames(RelationSignature[] signatures){
    String[] names = new String[signatures.length];
    for(int i = 0; i < names.length; i++){
      names[i] = signatures[i].getName();
    }
    return names;
  }
}
