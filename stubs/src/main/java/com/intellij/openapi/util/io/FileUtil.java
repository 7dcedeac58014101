// Stand-in for the host platform's FileUtil: path helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

public class FileUtil extends FileUtilRt {
  public static @NotNull String join(String @NotNull ... parts) {
    return String.join(File.separator, parts);
  }

  /** Forward slashes, no "." parts, ".." folded into its parent, no trailing slash. */
  public static @NotNull String toCanonicalPath(@NotNull String path) {
    String p = toSystemIndependentName(path);
    boolean absolute = p.startsWith("/");
    Deque<String> parts = new ArrayDeque<>();
    for (String part : p.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
      else parts.addLast(part);
    }
    String result = String.join("/", parts);
    return absolute ? "/" + result : result;
  }

  public static boolean delete(@NotNull File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    return file.delete() || !file.exists();
  }

  /** Whether {@code ancestor} is a parent of {@code file} (or the file itself unless strict). */
  public static boolean isAncestor(@NotNull File ancestor, @NotNull File file, boolean strict) {
    File parent = strict ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
    File root = ancestor.getAbsoluteFile();
    while (parent != null) {
      if (parent.equals(root)) return true;
      parent = parent.getParentFile();
    }
    return false;
  }

  public static @NotNull String getTempDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  public static boolean exists(@org.jetbrains.annotations.Nullable String path) {
    return path != null && new File(path).exists();
  }

  public static @NotNull String loadFile(@NotNull File file, @org.jetbrains.annotations.Nullable java.nio.charset.Charset encoding) throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), encoding != null ? encoding : java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Writes the text as UTF-8, creating missing parent directories. */
  public static void writeToFile(@NotNull File file, @NotNull String text) throws java.io.IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.write(file.toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
}
