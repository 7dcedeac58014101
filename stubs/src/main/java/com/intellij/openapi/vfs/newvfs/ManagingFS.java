// Stand-in for the host platform's ManagingFS: the persistent file system; its roots are the local file system's roots.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static @NotNull ManagingFS getInstance() {
    return INSTANCE;
  }

  public VirtualFile @NotNull [] getRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (java.io.File root : java.io.File.listRoots()) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(root.getPath());
      if (file != null) roots.add(file);
    }
    return roots.toArray(VirtualFile[]::new);
  }

  /** Applies the file system events still queued; files are read straight from disk here, so none are. */
  public void flushPendingUpdates() {
  }
}
