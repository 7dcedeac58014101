// Stand-in for the host platform's FileStatus: the version-control state of a file (unchanged, added, modified...).
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public final class FileStatus {
  public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED");
  public static final FileStatus MODIFIED = new FileStatus("MODIFIED");
  public static final FileStatus ADDED = new FileStatus("ADDED");
  public static final FileStatus DELETED = new FileStatus("DELETED");
  public static final FileStatus UNKNOWN = new FileStatus("UNKNOWN");

  private final String myId;

  private FileStatus(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }

  @Override
  public String toString() {
    return myId;
  }
}
