// Stand-in for the host platform's CopyFilesOrDirectoriesHandler: copies a file into a directory under a new name.
package com.intellij.refactoring.copy;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class CopyFilesOrDirectoriesHandler {
  private CopyFilesOrDirectoriesHandler() {
  }

  /** Copies the file's bytes on disk and returns the directory's file of that name, if it has one. */
  public static @Nullable PsiFile copyToDirectory(@NotNull PsiFile file, @Nullable String newName, @NotNull PsiDirectory directory)
    throws IOException {
    VirtualFile source = file.getVirtualFile();
    if (source == null) return null;
    String name = newName != null ? newName : file.getName();
    Files.copy(Path.of(source.getPath()), Path.of(directory.getVirtualFile().getPath(), name), StandardCopyOption.REPLACE_EXISTING);
    return directory.findFile(name);
  }

  /**
   * Whether a file of that name is already in the directory and so is to be skipped: with nobody to ask, an existing
   * file is never overwritten.
   */
  public static boolean checkFileExist(@Nullable PsiDirectory targetDirectory, int @Nullable [] choice, @Nullable PsiFile file,
                                       @NotNull String name, @NotNull String title) {
    if (targetDirectory == null) return false;
    VirtualFile existing = targetDirectory.getVirtualFile().findChild(name);
    return existing != null && (file == null || !existing.equals(file.getVirtualFile()));
  }
}
