// Stand-in for the host platform's FileUtilRt: file name helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;

public class FileUtilRt {
  /** The system's directory for temporary files. */
  public static @NotNull String getTempDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  /** The text after the last dot of the file name, or "" when it has none. */
  public static @NotNull String getExtension(@NotNull String fileName) {
    int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    int dot = fileName.lastIndexOf('.');
    return dot > slash ? fileName.substring(dot + 1) : "";
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }

  /** The non-empty parts of the path between the separators. */
  public static @NotNull java.util.List<String> splitPath(@NotNull String path, char separatorChar) {
    java.util.List<String> result = new java.util.ArrayList<>();
    for (String part : path.split(java.util.regex.Pattern.quote(String.valueOf(separatorChar)))) {
      if (!part.isEmpty()) result.add(part);
    }
    return result;
  }

  public static boolean extensionEquals(@org.jetbrains.annotations.NotNull String fileName, @org.jetbrains.annotations.NotNull String extension) {
    int dot = fileName.lastIndexOf('.');
    return dot >= 0 && fileName.substring(dot + 1).equalsIgnoreCase(extension);
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int i = name.lastIndexOf('.');
    return i < 0 ? name : name.substring(0, i);
  }

  /**
   * Fixed at 20 MB in this stub, while the platform takes the larger of 20 MB and the
   * user-configured file size and content load limits.
   */
  public static final int LARGE_FOR_CONTENT_LOADING = 20 * 1024 * 1024;

  public static boolean isTooLarge(long len) {
    return len > LARGE_FOR_CONTENT_LOADING;
  }

  public static boolean fileNameEquals(@org.jetbrains.annotations.NotNull String fileName1, @org.jetbrains.annotations.NotNull String fileName2) {
    return fileName1.equals(fileName2);
  }

  public static final java.io.FileFilter ALL_DIRECTORIES = java.io.File::isDirectory;

  public static @org.jetbrains.annotations.NotNull java.io.File createTempFile(@org.jetbrains.annotations.NotNull String prefix, @org.jetbrains.annotations.Nullable String suffix, boolean deleteOnExit) throws java.io.IOException {
    java.io.File file = java.io.File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  /** A new unique file in the directory (created on disk when asked). */
  public static @org.jetbrains.annotations.NotNull java.io.File createTempFile(@org.jetbrains.annotations.NotNull java.io.File dir, @org.jetbrains.annotations.NotNull String prefix, @org.jetbrains.annotations.Nullable String suffix, boolean create, boolean deleteOnExit) throws java.io.IOException {
    dir.mkdirs();
    java.io.File file = java.io.File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
    if (!create) file.delete();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static @NotNull String toSystemDependentName(@NotNull String path, char separatorChar) {
    return path.replace('/', separatorChar).replace('\\', separatorChar);
  }

  /** The path of the file relative to the base (both written with the separator), or null when they share no root. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull String basePath, @NotNull String filePath, char separator) {
    java.util.List<String> base = splitPath(basePath, separator);
    java.util.List<String> file = splitPath(filePath, separator);
    boolean baseAbsolute = basePath.startsWith(String.valueOf(separator));
    if (baseAbsolute != filePath.startsWith(String.valueOf(separator))) return null;
    int common = 0;
    while (common < base.size() && common < file.size() && base.get(common).equals(file.get(common))) common++;
    if (common == 0 && !baseAbsolute) return null;
    StringBuilder result = new StringBuilder();
    for (int i = common; i < base.size(); i++) result.append("..").append(separator);
    for (int i = common; i < file.size(); i++) result.append(file.get(i)).append(separator);
    if (result.length() == 0) return ".";
    return result.substring(0, result.length() - 1);
  }

  /** The file's text, read as UTF-8. */
  public static @NotNull String loadFile(@NotNull java.io.File file) throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
  }
}
