// Stand-in for the host platform's FileTypeRegistry: here only its FileTypeDetector extension interface.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.util.io.ByteSequence;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Types a file name by the text after its last dot, empty when it has none, through the manager's
 * extension register; for example, "a.tar.gz" looks up "gz".
 */
public abstract class FileTypeRegistry {
  public interface FileTypeDetector {
    @Nullable FileType detect(@NotNull VirtualFile file, @NotNull ByteSequence firstBytes, @Nullable CharSequence firstCharsIfText);

    default int getDesiredContentPrefixLength() {
      return 0;
    }

    default @Nullable Collection<? extends FileType> getDetectedFileTypes() {
      return null;
    }
  }

  public static @NotNull FileTypeRegistry getInstance() {
    return FileTypeManager.getInstance();
  }

  public boolean isFileOfType(@NotNull VirtualFile file, @NotNull FileType type) {
    return file.getFileType() == type;
  }

  /** The file type of a file name, by its extension. */
  public @org.jetbrains.annotations.NotNull FileType getFileTypeByFileName(@org.jetbrains.annotations.NotNull CharSequence fileName) {
    return getFileTypeByFileName(fileName.toString());
  }

  public @org.jetbrains.annotations.NotNull FileType getFileTypeByFileName(@org.jetbrains.annotations.NotNull String fileName) {
    int dot = fileName.lastIndexOf('.');
    return FileTypeManager.getInstance().getFileTypeByExtension(dot < 0 ? "" : fileName.substring(dot + 1));
  }
}
