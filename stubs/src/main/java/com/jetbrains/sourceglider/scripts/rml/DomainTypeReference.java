// Stand-in for the sourceglider data-flow engine's DomainTypeReference: the relation column that introduced a domain type.
package com.jetbrains.sourceglider.scripts.rml;

import org.jetbrains.annotations.NotNull;

public final class DomainTypeReference {
  private final String myRelationName;
  private final int myIndex;

  public DomainTypeReference(@NotNull String relationName, int index) {
    myRelationName = relationName;
    myIndex = index;
  }

  public @NotNull String getRelationName() {
    return myRelationName;
  }

  public int getIndex() {
    return myIndex;
  }
}
