/*
 * Value object for one header search directory, recording whether it is searched recursively and
 * whether it is a user header path. It is built from a path-list entry or from explicit values and
 * is compared by all three fields.
 */
package com.jetbrains.cidr.execution;

import com.jetbrains.cidr.xcode.frameworks.buildSystem.PathListEntry;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class HeadersSearchPath {
  @NotNull
  private final File myFile;
  private final boolean isRecursive;
  private final boolean isyUserHeader;

  /**
   * File and recursion come from the entry; only the user-header flag comes from the caller.
   */
  public HeadersSearchPath(@NotNull PathListEntry entry, boolean userHeader) {
    this(entry.getFile(), entry.isRecursive(), userHeader);
  }

  public HeadersSearchPath(@NotNull File file, boolean recursive, boolean userHeader) {
    myFile = file;
    isRecursive = recursive;
    isyUserHeader = userHeader;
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
    return isRecursive;
  }

  public boolean isUserHeader() {
    return isyUserHeader;
  }

  /**
   * Paths with the same file but different flags are unequal, so both stay distinct in sets and
   * maps.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final HeadersSearchPath that = (HeadersSearchPath)o;

    if (isRecursive != that.isRecursive) return false;
    if (isyUserHeader != that.isyUserHeader) return false;
    if (!myFile.equals(that.myFile)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myFile.hashCode();
    result = 31 * result + (isRecursive ? 1 : 0);
    result = 31 * result + (isyUserHeader ? 1 : 0);
    return result;
  }
}
