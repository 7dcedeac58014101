// Stand-in for the host platform's FileTypeManager: file types by extension, as registered with it; plain text otherwise.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.Nullable;

public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager INSTANCE = new FileTypeManager();

  private final Map<String, FileType> myByExtension = new ConcurrentHashMap<>();

  public static @NotNull FileTypeManager getInstance() {
    return INSTANCE;
  }

  public void associateExtension(@NotNull FileType type, @NotNull String extension) {
    myByExtension.put(extension.toLowerCase(Locale.ROOT), type);
  }

  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    FileType type = myByExtension.get(extension.toLowerCase(Locale.ROOT));
    return type != null ? type : PlainTextFileType.INSTANCE;
  }

  public @NotNull FileType getFileTypeByFile(@NotNull VirtualFile file) {
    String extension = file.getExtension();
    return getFileTypeByExtension(extension == null ? "" : extension);
  }

  private final Map<String, FileType> myTypesByExtension = new ConcurrentHashMap<>();

  /** Whether the file is one the IDE ignores: version-control and system folders, editor backups. */
  public boolean isFileIgnored(@NotNull VirtualFile file) {
    String name = file.getName();
    return java.util.Set.of(".git", ".svn", ".hg", "CVS", ".DS_Store").contains(name) || name.endsWith("~");
  }
}
