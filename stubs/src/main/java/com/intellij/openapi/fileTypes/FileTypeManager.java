// Stand-in for the host platform's FileTypeManager: file types by extension, as they were registered.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager INSTANCE = new FileTypeManager();
  private final Map<String, FileType> myTypesByExtension = new ConcurrentHashMap<>();

  public static @NotNull FileTypeManager getInstance() {
    return INSTANCE;
  }

  public void associateExtension(@NotNull FileType type, @NotNull String extension) {
    myTypesByExtension.put(extension.toLowerCase(Locale.ROOT), type);
  }

  public @Nullable FileType getFileTypeByExtension(@NotNull String extension) {
    return myTypesByExtension.get(extension.toLowerCase(Locale.ROOT));
  }

  /** The type registered for the file's extension; null when none is. */
  public @Nullable FileType getFileTypeByFile(@NotNull VirtualFile file) {
    String extension = file.getExtension();
    return extension != null ? getFileTypeByExtension(extension) : null;
  }
}
