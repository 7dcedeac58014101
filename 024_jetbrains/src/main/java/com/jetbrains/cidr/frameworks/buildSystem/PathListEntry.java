/*
 * Holds one resolved entry of a path-list setting as built by BuildSetting.getPathList: the raw
 * token as written, the file it resolves to, and whether the token carried the recursive suffix.
 * All fields are final and set only in the constructor.
 */
package com.jetbrains.cidr.frameworks.buildSystem;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class PathListEntry {
  @NotNull private final String myValue;
  @NotNull private final File myFile;
  private final boolean isRecursive;

  public PathListEntry(@NotNull String value, @NotNull File file, boolean recursive) {
    myValue = value;
    myFile = file;
    isRecursive = recursive;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @NotNull
  public File getFile() {
    return myFile;
  }

  @NotNull
  public String getPath() {
    final String path = myFile.getPath();
    return path;
  }

  public boolean isRecursive() {
    return isRecursive;
  }

  @Override
  public String toString() {
    return myFile + (isRecursive ? "(" + BuildSetting.RECURSIVE_PREFIX + ")" : "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PathListEntry that = (PathListEntry)o;

    // All three fields count, so the same file written two ways, such as quoted and unquoted,
    // gives unequal entries; hashCode uses the same fields.
    if (isRecursive != that.isRecursive) return false;
    if (!myFile.equals(that.myFile)) return false;
    if (!myValue.equals(that.myValue)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myValue.hashCode();
    result = 31 * result + myFile.hashCode();
    result = 31 * result + (isRecursive ? 1 : 0);
    return result;
  }
}
