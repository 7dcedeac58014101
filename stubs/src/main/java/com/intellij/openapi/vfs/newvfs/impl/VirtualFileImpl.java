// Stand-in for the host platform's VirtualFileImpl: a file of the persistent file system that may be marked dirty.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VirtualFileImpl extends VirtualFile {
  private boolean dirty;

  public boolean isDirty() {
    return dirty;
  }

  public void markDirty() {
    dirty = true;
  }
}
