// Stand-in for the host platform's VFileCreateEvent: a file made in a directory.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCreateEvent extends VFileEvent {
  private final VirtualFile parent;
  private final String childName;
  private final boolean isDirectory;

  public VFileCreateEvent(Object requestor, @NotNull VirtualFile parent, @NotNull String childName) {
    this(requestor, parent, childName, false);
  }

  public VFileCreateEvent(Object requestor, @NotNull VirtualFile parent, @NotNull String childName, boolean isDirectory) {
    super(requestor);
    this.parent = parent;
    this.childName = childName;
    this.isDirectory = isDirectory;
  }

  public boolean isDirectory() {
    return isDirectory;
  }

  public @NotNull VirtualFile getParent() {
    return parent;
  }

  public @NotNull String getChildName() {
    return childName;
  }

  @Override
  public @NotNull String getPath() {
    return parent.getPath() + "/" + childName;
  }

  /** The file made, found by its path. */
  @Override
  public @Nullable VirtualFile getFile() {
    // Only the local file system is searched, so children of other file systems give null; the
    // host asks the parent for the child.
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(getPath());
  }
}
