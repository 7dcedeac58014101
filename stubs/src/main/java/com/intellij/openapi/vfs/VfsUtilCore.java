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
    T value = visitor.getCurrentValue();
    visitor.myValueForChildren = value;
    visitor.myDepth++;
    try {
      VirtualFileVisitor.Result result = visitor.visitFileEx(file);
      if (result.skipChildren || !file.isDirectory()) return;
      Iterable<VirtualFile> chosen = visitor.getChildrenIterable(file);
      VirtualFile[] children = chosen != null ? null : file.getChildren();
      if (chosen == null && children == null) return;
      T childValue = visitor.myValueForChildren;
      for (VirtualFile child : chosen != null ? chosen : java.util.Arrays.asList(children)) {
        visitor.setCurrentValue(childValue);
        visitChildrenRecursively(child, visitor);
      }
    }
    finally {
      visitor.myDepth--;
      visitor.setCurrentValue(value);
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

  /** The path of the file relative to the base directory, with ".." steps where it lies outside it; null when none can be made. */
  public static @org.jetbrains.annotations.Nullable String findRelativePath(@NotNull VirtualFile base, @NotNull VirtualFile file, char separator) {
    return com.intellij.openapi.util.io.FileUtil.getRelativePath(base.getPath(), file.getPath(), separator);
  }

  /** The nearest directory that holds both files (or is one of them); null when they share none. */
  public static @org.jetbrains.annotations.Nullable VirtualFile getCommonAncestor(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
    for (VirtualFile each = file1; each != null; each = each.getParent()) {
      if (isAncestor(each, file2, false)) return each;
    }
    return null;
  }

  /** The path of the file below the ancestor, with '/' between names; null when it is not below it. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor) {
    if (!isAncestor(ancestor, file, false)) return null;
    return com.intellij.openapi.util.io.FileUtil.getRelativePath(ancestor.getPath(), file.getPath(), '/');
  }

  public static VirtualFile @NotNull [] toVirtualFileArray(@NotNull java.util.Collection<? extends VirtualFile> files) {
    return files.toArray(new VirtualFile[0]);
  }
}
