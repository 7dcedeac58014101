// Stand-in for the host platform's FileTypeManager: file types by extension, as registered with it; plain text otherwise.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.Nullable;

/**
 * Looks a file up first among name matchers, tried in no set order, then by its lowercased
 * extension, falling back to plain text when neither knows it.
 */
public class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager INSTANCE = new FileTypeManager();

  private final Map<String, FileType> myByExtension = new ConcurrentHashMap<>();
  private final Map<FileNameMatcher, FileType> myByMatcher = new ConcurrentHashMap<>();

  public static @NotNull FileTypeManager getInstance() {
    return INSTANCE;
  }

  public void associateExtension(@NotNull FileType type, @NotNull String extension) {
    myByExtension.put(extension.toLowerCase(Locale.ROOT), type);
  }

  /**
   * An unregistered extension gives plain text in this stub, unlike the platform, which gives the
   * unknown file type.
   */
  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    FileType type = myByExtension.get(extension.toLowerCase(Locale.ROOT));
    return type != null ? type : PlainTextFileType.INSTANCE;
  }

  /** Gives the type to the file names the matcher accepts, before any look-up by extension. */
  public void associate(@NotNull FileType type, @NotNull FileNameMatcher matcher) {
    myByMatcher.keySet().removeIf(m -> m.getPresentableString().equals(matcher.getPresentableString()));
    myByMatcher.put(matcher, type);
  }

  private @Nullable FileType getFileTypeByMatcher(@NotNull String fileName) {
    for (Map.Entry<FileNameMatcher, FileType> entry : myByMatcher.entrySet()) {
      if (entry.getKey().acceptsCharSequence(fileName)) return entry.getValue();
    }
    return null;
  }

  @Override
  public @NotNull FileType getFileTypeByFileName(@NotNull String fileName) {
    FileType type = getFileTypeByMatcher(fileName);
    return type != null ? type : super.getFileTypeByFileName(fileName);
  }

  public @NotNull FileType getFileTypeByFile(@NotNull VirtualFile file) {
    FileType type = getFileTypeByMatcher(file.getName());
    if (type != null) return type;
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
