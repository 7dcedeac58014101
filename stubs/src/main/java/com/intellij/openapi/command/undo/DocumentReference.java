// Stand-in for the host platform's DocumentReference: names a file whose changes the undo history tracks.
package com.intellij.openapi.command.undo;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface DocumentReference {
  @Nullable VirtualFile getFile();
}
