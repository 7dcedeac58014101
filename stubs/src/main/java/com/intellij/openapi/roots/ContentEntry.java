// Stand-in for the host platform's ContentEntry: one content root of a module with its source and excluded folders.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface ContentEntry {
  @Nullable VirtualFile getFile();
}
