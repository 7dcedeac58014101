// Stand-in for the host platform's VfsUtilCore: conversions between virtual and java.io files.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public class VfsUtilCore {
  public static @NotNull File virtualToIoFile(@NotNull VirtualFile file) {
    return new File(file.getPath());
  }

  public static @NotNull String loadText(@NotNull VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  public static @NotNull String pathToUrl(@NotNull String path) {
    return "file://" + com.intellij.openapi.util.io.FileUtilRt.toSystemIndependentName(path);
  }

  public static @NotNull String urlToPath(@Nullable String url) {
    if (url == null) return "";
    int i = url.indexOf("://");
    return i < 0 ? url : url.substring(i + 3);
  }

  public static boolean isAncestor(@NotNull VirtualFile ancestor, @NotNull VirtualFile file, boolean strict) {
    return com.intellij.openapi.util.io.FileUtil.isAncestor(new File(ancestor.getPath()), new File(file.getPath()), strict);
  }

  public static @NotNull String fileToUrl(@NotNull File file) {
    return pathToUrl(file.getAbsolutePath());
  }

  /**
   * Visits the file and, unless the visitor skips them, its children depth first.
   */
  public static <T> void visitChildrenRecursively(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<T> visitor) {
    T saved = visitor.getCurrentValue();
    try {
      visitFileAndChildren(file, visitor);
    }
    finally {
      visitor.restoreValue(saved);
    }
  }

  private static <T> void visitFileAndChildren(@NotNull VirtualFile file, @NotNull VirtualFileVisitor<T> visitor) {
    VirtualFileVisitor.Result result = visitor.visitFileEx(file);
    if (result.skipChildren || !file.isDirectory()) return;
    Iterable<VirtualFile> chosen = visitor.getChildrenIterable(file);
    VirtualFile[] children = chosen != null ? null : file.getChildren();
    if (chosen == null && children == null) return;
    for (VirtualFile child : chosen != null ? chosen : java.util.Arrays.asList(children)) {
      visitChildrenRecursively(child, visitor);
    }
  }

  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    return com.intellij.openapi.util.io.FileUtil.isAncestor(ancestor, file, strict);
  }

  /** Whether the url names the ancestor or a file under it. */
  public static boolean isEqualOrAncestor(@NotNull String ancestorUrl, @NotNull String fileUrl) {
    if (ancestorUrl.equals(fileUrl)) return true;
    String prefix = ancestorUrl.endsWith("/") ? ancestorUrl : ancestorUrl + "/";
    return fileUrl.startsWith(prefix);
  }

  /** Hands the processor the file and every file under it, until it returns false. */
  public static boolean processFilesRecursively(@NotNull VirtualFile root, @NotNull com.intellij.util.Processor<? super VirtualFile> processor) {
    if (!processor.process(root)) return false;
    if (root.isDirectory()) {
      for (VirtualFile child : root.getChildren()) {
        if (!processFilesRecursively(child, processor)) return false;
      }
    }
    return true;
  }

  /** Whether the file's path is the given one. */
  public static boolean pathEqualsTo(@NotNull VirtualFile file, @NotNull String path) {
    return com.intellij.openapi.util.io.FileUtil.pathsEqual(file.getPath(), path);
  }
}
