// Stand-in for the host platform's DocumentReferenceManager: makes the undo history's references to files.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class DocumentReferenceManager {
  private static final DocumentReferenceManager INSTANCE = new DocumentReferenceManager();

  public static @NotNull DocumentReferenceManager getInstance() {
    return INSTANCE;
  }

  public @NotNull DocumentReference create(@NotNull VirtualFile file) {
    return () -> file;
  }
}
