package com.jetbrains.cidr.xcode.pbxproj;

import com.jetbrains.cidr.xcode.model.PBXObject;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value in a pbxproj object that refers to another object of the file by its id.
 */
public final class ObjectReference {
  @NotNull private final PbxId myId;

  @Nullable private final PBXProjectFile myFile;

  public ObjectReference(@NotNull PbxId id) {
    this(id, null);
  }

  public ObjectReference(@NotNull PbxId id, @Nullable PBXProjectFile file) {
    myId = id;
    myFile = file;
  }

  /**
   * The object of the project file the reference was read from; null when it has none or the id is gone.
   */
  @Nullable
  public PBXObject resolveObject() {
    return myFile == null ? null : myFile.findById(myId);
  }

  @NotNull
  public PbxId getId() {
    return myId;
  }

  @Nullable
  public PBXProjectFile resolveFile() {
    return myFile;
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
