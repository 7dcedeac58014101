// Stand-in for the host platform's VfsUtil: look-ups of local files in the virtual file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.file.Path;

public class VfsUtil extends VfsUtilCore {
  public static @Nullable VirtualFile findFileByIoFile(@NotNull File file, boolean refreshIfNeeded) {
    LocalFileSystem fs = LocalFileSystem.getInstance();
    return refreshIfNeeded ? fs.refreshAndFindFileByIoFile(file) : fs.findFileByIoFile(file);
  }

  public static @Nullable VirtualFile findFile(@NotNull Path file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByNioFile(file);
  }

  /** Nothing is cached here, so there is nothing to mark dirty. */
  public static void markDirty(boolean recursive, boolean reloadChildren, VirtualFile @NotNull ... files) {
  }

  public static void saveText(@NotNull VirtualFile file, @NotNull String text) throws java.io.IOException {
    file.setBinaryContent(text.getBytes(file.getCharset()));
  }

  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile @NotNull ... files) {
    for (VirtualFile file : files) {
      if (file != null) file.refresh(async, recursive);
    }
  }

  /** The directory at that path, created with its parents when missing; null when it cannot be made. */
  public static @Nullable VirtualFile createDirectoryIfMissing(@NotNull String directoryPath) throws java.io.IOException {
    java.nio.file.Path dir = java.nio.file.Path.of(directoryPath);
    java.nio.file.Files.createDirectories(dir);
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir);
  }

  /** The file's URI with an empty authority ("file:///dir/a.cpp"), the form the URL converters read back. */
  public static @NotNull java.net.URI toUri(@NotNull File file) {
    java.net.URI uri = file.toURI().normalize();
    try {
      return new java.net.URI(uri.getScheme(), "", uri.getPath(), null);
    }
    catch (java.net.URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The part of the url before its last '/', or null when it has none. */
  public static @Nullable String getParentDir(@Nullable String url) {
    if (url == null) return null;
    int index = url.lastIndexOf('/');
    return index < 0 ? null : url.substring(0, index);
  }

  /** The part of the url after its last '/', or null when it has none. */
  public static @Nullable String extractFileName(@Nullable String url) {
    if (url == null) return null;
    int index = url.lastIndexOf('/');
    return index < 0 ? null : url.substring(index + 1);
  }

  /** The child directory of that name (a relative path), created with its parents when missing. */
  public static @NotNull VirtualFile createDirectoryIfMissing(@NotNull VirtualFile parent, @NotNull String relativePath) throws java.io.IOException {
    VirtualFile dir = createDirectoryIfMissing(parent.getPath() + "/" + relativePath);
    if (dir == null) throw new java.io.IOException("Cannot create directory " + relativePath + " in " + parent.getPath());
    return dir;
  }

  public static @NotNull java.util.List<File> virtualToIoFiles(@NotNull java.util.Collection<? extends VirtualFile> files) {
    java.util.List<File> result = new java.util.ArrayList<>();
    for (VirtualFile file : files) result.add(virtualToIoFile(file));
    return result;
  }

  /** Refreshes the directory, then looks up its child of that name. */
  public static @Nullable VirtualFile refreshAndFindChild(@NotNull VirtualFile directory, @NotNull String name) {
    directory.refresh(false, false);
    return directory.findChild(name);
  }

  /** The file reached from the base by the given relative path parts ("." and ".." allowed), or null. */
  public static @Nullable VirtualFile findRelativeFile(@Nullable VirtualFile base, String @NotNull ... path) {
    VirtualFile file = base;
    for (String part : path) {
      if (file == null) return null;
      if (part.isEmpty() || ".".equals(part)) continue;
      file = "..".equals(part) ? file.getParent() : file.findChild(part);
    }
    return file;
  }

  /** Copies the file, or the directory with all it holds, into the directory; returns the copy. */
  public static @Nullable VirtualFile copy(Object requestor, @NotNull VirtualFile file, @NotNull VirtualFile toDir) throws java.io.IOException {
    Path source = Path.of(file.getPath());
    Path target = Path.of(toDir.getPath(), file.getName());
    try (java.util.stream.Stream<Path> paths = java.nio.file.Files.walk(source)) {
      for (Path each : (Iterable<Path>)paths::iterator) {
        Path copy = target.resolve(source.relativize(each).toString());
        if (java.nio.file.Files.isDirectory(each)) java.nio.file.Files.createDirectories(copy);
        else java.nio.file.Files.copy(each, copy);
      }
    }
    return findFile(target, true);
  }
}
