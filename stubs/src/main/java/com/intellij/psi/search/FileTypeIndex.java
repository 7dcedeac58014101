// Stand-in for the host platform's FileTypeIndex: no files are indexed here, so no file of any type is found.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  public static boolean processFiles(@NotNull FileType fileType, @NotNull Processor<? super VirtualFile> processor,
                                     @NotNull GlobalSearchScope scope) {
    return true;
  }

  public static @NotNull Collection<VirtualFile> getFiles(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    return List.of();
  }
}
