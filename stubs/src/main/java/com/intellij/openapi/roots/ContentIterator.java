// Stand-in for the host platform's ContentIterator: a callback over the project's files.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ContentIterator {
  /** False stops the iteration. */
  boolean processFile(@NotNull VirtualFile fileOrDir);
}
