package com.jetbrains.cidr.xcode.pbxproj;

import org.jetbrains.annotations.NotNull;

/**
 * A value in a pbxproj object that refers to another object of the file by its id.
 */
public final class ObjectReference {
  @NotNull private final PbxId myId;

  public ObjectReference(@NotNull PbxId id) {
    myId = id;
  }

  @NotNull
  public PbxId getId() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ObjectReference && myId.equals(((ObjectReference)o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myId.toString();
  }
}
