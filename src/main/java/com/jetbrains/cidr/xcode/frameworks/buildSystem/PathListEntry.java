package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a path-list build setting (e.g. HEADER_SEARCH_PATHS): the entry as written, the file it names, and
 * whether it ends with the recursive suffix {@code /**}.
 */
public class PathListEntry {
  @NotNull private final String myValue;
  @NotNull private final File myFile;
  private final boolean myRecursive;

  public PathListEntry(@NotNull String value, @NotNull File file, boolean recursive) {
    myValue = value;
    myFile = file;
    myRecursive = recursive;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  /**
   * The entry as written, without quotes and the recursive suffix.
   */
  @NotNull
  public String getUnresolvedValue() {
    String result = myValue.replace("\"", "");
    return myRecursive && result.endsWith(BuildSetting.RECURSIVE_SUFFIX)
           ? result.substring(0, result.length() - BuildSetting.RECURSIVE_SUFFIX.length())
           : result;
  }

  @NotNull
  public File getFile() {
    return myFile;
  }

  @NotNull
  public String getPath() {
    return myFile.getPath();
  }

  public boolean isRecursive() {
    return myRecursive;
  }

  @Override
  public String toString() {
    return myFile + (myRecursive ? "(" + BuildSetting.RECURSIVE_SUFFIX + ")" : "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PathListEntry)) return false;
    PathListEntry that = (PathListEntry)o;
    return myRecursive == that.myRecursive && myFile.equals(that.myFile) && myValue.equals(that.myValue);
  }

  @Override
  public int hashCode() {
    return 31 * (31 * myValue.hashCode() + myFile.hashCode()) + (myRecursive ? 1 : 0);
  }
}
