// Stand-in for the host platform's FileEditor: an editor opened on a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileEditor {
  @NotNull String getName();

  @Nullable VirtualFile getFile();
}
