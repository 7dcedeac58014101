// Stand-in for the host platform's FileUtil: path helpers.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

public class FileUtil extends FileUtilRt {
  /** Creates the file, and its parent directories, when it is not there; true when it is there afterwards. */
  public static boolean createIfNotExists(@NotNull java.io.File file) {
    if (file.exists()) return true;
    java.io.File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
    try {
      return file.createNewFile() || file.exists();
    }
    catch (java.io.IOException e) {
      return false;
    }
  }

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

  /** The canonical path (see above, which never keeps a trailing slash, whatever removeLastSlash asks). */
  public static @NotNull String toCanonicalPath(@NotNull String path, boolean removeLastSlash) {
    return toCanonicalPath(path);
  }

  /** Deletes the file, or the directory with everything in it. */
  public static void deleteRecursively(@NotNull java.nio.file.Path path) {
    delete(path.toFile());
  }

  /** Deletes the file, or the directory with everything in it; fails when something stays. */
  public static void delete(@NotNull java.nio.file.Path path) throws java.io.IOException {
    if (!delete(path.toFile())) throw new java.io.IOException("Cannot delete " + path);
  }

  public static boolean delete(@NotNull File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    return file.delete() || !file.exists();
  }

  /** Creates the file, and the folders above it, when it is missing; false when it cannot be made. */
  public static boolean createIfDoesntExist(@NotNull File file) {
    if (file.exists()) return true;
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
    try {
      return file.createNewFile();
    }
    catch (java.io.IOException e) {
      return false;
    }
  }

  /** The path of file relative to base, with the system separator; null when there is none. */
  public static @org.jetbrains.annotations.Nullable String getRelativePath(@NotNull File base, @NotNull File file) {
    return getRelativePath(base.getAbsolutePath(), file.getAbsolutePath(), File.separatorChar);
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

  /** The path with the user home folder at its start written as "~". */
  public static @NotNull String getLocationRelativeToUserHome(@NotNull String path) {
    String home = System.getProperty("user.home");
    if (home != null && !home.isEmpty() && (path.equals(home) || path.startsWith(home + File.separator))) {
      return "~" + path.substring(home.length());
    }
    return path;
  }

  /** Compares two files by path; null sorts first. */
  public static int compareFiles(@org.jetbrains.annotations.Nullable java.io.File file1, @org.jetbrains.annotations.Nullable java.io.File file2) {
    if (file1 == file2) return 0;
    if (file1 == null) return -1;
    if (file2 == null) return 1;
    return file1.getPath().compareTo(file2.getPath());
  }

  /** The path with "." and ".." segments resolved, written with the given separator. */
  public static @NotNull String toCanonicalPath(@NotNull String path, char separatorChar) {
    String canonical = toCanonicalPath(path.replace(separatorChar, '/'));
    return separatorChar == '/' ? canonical : canonical.replace('/', separatorChar);
  }

  public static boolean pathsEqual(@Nullable String path1, @Nullable String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    return toCanonicalPath(path1).equals(toCanonicalPath(path2));
  }

  public static boolean filesEqual(@Nullable File file1, @Nullable File file2) {
    if (file1 == null || file2 == null) return file1 == file2;
    return pathsEqual(file1.getPath(), file2.getPath());
  }

  public static boolean startsWith(@NotNull String path, @NotNull String prefix) {
    String p = toSystemIndependentName(path);
    String start = toSystemIndependentName(prefix);
    if (start.isEmpty() || !p.startsWith(start)) return false;
    return p.length() == start.length() || start.endsWith("/") || p.charAt(start.length()) == '/';
  }

  public static int comparePaths(@Nullable String path1, @Nullable String path2) {
    if (path1 == null || path2 == null) return path1 == null ? (path2 == null ? 0 : -1) : 1;
    return toSystemIndependentName(path1).compareTo(toSystemIndependentName(path2));
  }

  public static boolean isAbsolute(@NotNull String path) {
    return new java.io.File(path).isAbsolute();
  }
  public static @NotNull java.io.File createTempDirectory(@NotNull String prefix, @org.jetbrains.annotations.Nullable String suffix,
                                                          boolean deleteOnExit) throws java.io.IOException {
    java.io.File dir = java.nio.file.Files.createTempDirectory(prefix).toFile();
    if (deleteOnExit) dir.deleteOnExit();
    return dir;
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
  /** Gives the root and every file below it to the processor, parents first; stops when it returns false. */
  /** Visits the files and directories under [root], depth first, until the processor answers false. */
  public static void visitFiles(@NotNull File root, @NotNull com.intellij.util.Processor<? super File> processor) {
    processFilesRecursively(root, processor);
  }

  public static boolean processFilesRecursively(@NotNull File root, @NotNull com.intellij.util.Processor<? super File> processor) {
    if (!processor.process(root)) return false;
    File[] children = root.listFiles();
    if (children != null) {
      for (File child : children) {
        if (!processFilesRecursively(child, processor)) return false;
      }
    }
    return true;
  }

  public static void writeToFile(@NotNull File file, byte @NotNull [] bytes) throws java.io.IOException {
    File parent = file.getParentFile();
    if (parent != null) java.nio.file.Files.createDirectories(parent.toPath());
    java.nio.file.Files.write(file.toPath(), bytes);
  }

  public static @NotNull File createTempFile(@NotNull String prefix, @Nullable String suffix, boolean deleteOnExit) throws java.io.IOException {
    File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix);
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static void copyDir(@NotNull File fromDir, @NotNull File toDir) throws java.io.IOException {
    java.nio.file.Path from = fromDir.toPath();
    java.nio.file.Path to = toDir.toPath();
    try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
      for (java.nio.file.Path path : (Iterable<java.nio.file.Path>)paths::iterator) {
        java.nio.file.Path target = to.resolve(from.relativize(path).toString());
        if (java.nio.file.Files.isDirectory(path)) {
          java.nio.file.Files.createDirectories(target);
        }
        else {
          java.nio.file.Files.createDirectories(target.getParent());
          java.nio.file.Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  public static @NotNull java.util.List<File> findFilesOrDirsByMask(@NotNull java.util.regex.Pattern pattern, @NotNull File dir) {
    java.util.List<File> result = new java.util.ArrayList<>();
    File[] children = dir.listFiles();
    if (children == null) return result;
    for (File child : children) {
      if (pattern.matcher(child.getName()).matches()) result.add(child);
      if (child.isDirectory()) result.addAll(findFilesOrDirsByMask(pattern, child));
    }
    return result;
  }

  /** Moves the directory's content into the target; false when a move fails. */
  public static boolean moveDirWithContent(@NotNull File fromDir, @NotNull File toDir) {
    try {
      if (!toDir.exists()) {
        java.nio.file.Files.createDirectories(toDir.toPath().getParent());
        java.nio.file.Files.move(fromDir.toPath(), toDir.toPath());
        return true;
      }
      File[] children = fromDir.listFiles();
      if (children != null) {
        for (File child : children) {
          java.nio.file.Files.move(child.toPath(), new File(toDir, child.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
      java.nio.file.Files.deleteIfExists(fromDir.toPath());
      return true;
    }
    catch (java.io.IOException e) {
      return false;
    }
  }

  /** Replaces each character not allowed in a file name (strict: anything but letters, digits, '_', '-', '.') with the replacement. */
  public static @NotNull String sanitizeFileName(@NotNull String name, boolean strict, @NotNull String replacement) {
    StringBuilder result = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      boolean allowed = strict ? Character.isLetterOrDigit(c) || "_-.".indexOf(c) >= 0
                               : c >= 32 && c != 127 && "/\\:*?\"<>|".indexOf(c) < 0;
      if (allowed) result.append(c); else result.append(replacement);
    }
    return result.toString();
  }

  /** Walks the file tree under [root], the root itself first. */
  public static @NotNull com.intellij.util.containers.JBTreeTraverser<File> fileTraverser(@NotNull File root) {
    return new com.intellij.util.containers.JBTreeTraverser<>(java.util.List.of(root), file -> {
      File[] children = file.listFiles();
      return children == null ? java.util.List.of() : java.util.Arrays.asList(children);
    });
  }

  public static @NotNull File createTempFile(@NotNull File dir, @NotNull String prefix, @Nullable String suffix, boolean create, boolean deleteOnExit) throws java.io.IOException {
    File file = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, dir);
    if (!create) file.delete();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  /** The first of prefix.ext, prefix1.ext, prefix2.ext, ... that does not exist in the folder. */
  public static @NotNull File findSequentNonexistentFile(@NotNull File parentFolder, @NotNull String filePrefix, @NotNull String extension) {
    String ext = extension.isEmpty() ? "" : "." + extension;
    File candidate = new File(parentFolder, filePrefix + ext);
    for (int i = 1; candidate.exists(); i++) {
      candidate = new File(parentFolder, filePrefix + i + ext);
    }
    return candidate;
  }

  public static @NotNull String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }
  /** Deletes the files on a background thread. */
  public static void asyncDelete(@NotNull java.util.Collection<? extends File> files) {
    java.util.List<File> toDelete = new java.util.ArrayList<>(files);
    com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute(() -> {
      for (File file : toDelete) delete(file);
    });
  }

  /** File names compared as the file system compares them: ignoring case where it is case-insensitive. */
  public static boolean namesEqual(@Nullable String name1, @Nullable String name2) {
    if (name1 == null || name2 == null) return name1 == name2;
    return com.intellij.openapi.util.SystemInfo.isFileSystemCaseSensitive ? name1.equals(name2) : name1.equalsIgnoreCase(name2);
  }

  /** The files under the folder (at any depth) whose names match the pattern. */
  public static @NotNull java.util.List<File> findFilesByMask(@NotNull java.util.regex.Pattern pattern, @NotNull File dir) {
    java.util.List<File> result = new java.util.ArrayList<>();
    File[] children = dir.listFiles();
    if (children == null) return result;
    for (File child : children) {
      if (child.isDirectory()) result.addAll(findFilesByMask(pattern, child));
      else if (pattern.matcher(child.getName()).matches()) result.add(child);
    }
    return result;
  }

  public static @NotNull String loadFile(@NotNull File file) throws java.io.IOException {
    return loadFile(file, (java.nio.charset.Charset)null);
  }

  /** Replaces each character not allowed in a file name with '_'. */
  public static @NotNull String sanitizeFileName(@NotNull String name) {
    return sanitizeFileName(name, true, "_");
  }

  /** Hash of the file's path, so two File objects for one path hash alike. */
  public static int fileHashCode(@org.jetbrains.annotations.Nullable java.io.File file) {
    return file == null ? 0 : file.getPath().hashCode();
  }

  /** Creates the directory with its missing parents; true when it exists afterwards. */
  public static boolean createDirectory(@NotNull File path) {
    return path.isDirectory() || path.mkdirs();
  }

  public static byte @NotNull [] adaptiveLoadBytes(@NotNull java.io.InputStream stream) throws java.io.IOException {
    return stream.readAllBytes();
  }

  public static void copy(@NotNull File fromFile, @NotNull File toFile) throws java.io.IOException {
    File parent = toFile.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.copy(fromFile.toPath(), toFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static void appendToFile(@NotNull File file, @NotNull String text) throws java.io.IOException {
    File parent = file.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.writeString(file.toPath(), text, java.nio.charset.StandardCharsets.UTF_8,
                                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
  }

  public static @NotNull File createTempFile(@NotNull String prefix, @Nullable String suffix) throws java.io.IOException {
    return createTempFile(prefix, suffix, false);
  }
  public static boolean isAncestor(@NotNull String ancestor, @NotNull String file, boolean strict) {
    return isAncestor(new File(ancestor), new File(file), strict);
  }
  /** A new temporary directory inside [dir]. */
  public static @NotNull File createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws java.io.IOException {
    return createTempDirectory(prefix, suffix, true);
  }

  public static @NotNull File createTempDirectory(@NotNull File dir, @NotNull String prefix, @Nullable String suffix) throws java.io.IOException {
    java.nio.file.Files.createDirectories(dir.toPath());
    return java.nio.file.Files.createTempDirectory(dir.toPath(), prefix).toFile();
  }

  public static boolean isUnixAbsolutePath(@NotNull String path) {
    return path.startsWith("/");
  }

  /** The parts of the path between the separators, empty ones included ("/a/b" gives "", "a", "b"). */
  public static @NotNull java.util.List<String> splitPath(@NotNull String path) {
    java.util.List<String> result = new java.util.ArrayList<>();
    int index = 0;
    int next;
    while ((next = path.indexOf(java.io.File.separatorChar, index)) != -1) {
      result.add(path.substring(index, next));
      index = next + 1;
    }
    result.add(path.substring(index));
    return result;
  }

  public static boolean createParentDirs(@org.jetbrains.annotations.NotNull java.io.File file) {
    java.io.File parent = file.getParentFile();
    return parent == null || parent.isDirectory() || parent.mkdirs();
  }

  /** Whether the file can be written: an existing writable file, or its directories can be made. */
  public static boolean ensureCanCreateFile(@org.jetbrains.annotations.NotNull java.io.File file) {
    if (file.exists()) return file.canWrite();
    java.io.File parent = file.getParentFile();
    return parent == null || createParentDirs(file) && parent.canWrite();
  }

  /** The flags file name patterns are compiled with: case-insensitive where the file system is. */
  public static final int REGEX_PATTERN_FLAGS = com.intellij.openapi.util.SystemInfo.isFileSystemCaseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE;

  public static @NotNull String getNameWithoutExtension(@NotNull java.io.File file) {
    return getNameWithoutExtension(file.getName());
  }

  /** Copies the directory tree; without copySystemFiles, hidden entries (names starting with a dot) and what they hold stay behind. */
  public static void copyDir(@NotNull File fromDir, @NotNull File toDir, boolean copySystemFiles) throws java.io.IOException {
    if (copySystemFiles) {
      copyDir(fromDir, toDir);
      return;
    }
    toDir.mkdirs();
    File[] children = fromDir.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.getName().startsWith(".")) continue;
      File target = new File(toDir, child.getName());
      if (child.isDirectory()) {
        copyDir(child, target, false);
      }
      else {
        java.nio.file.Files.copy(child.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  public static @NotNull File createTempFile(@NotNull File dir, @NotNull String prefix, @Nullable String suffix, boolean create) throws java.io.IOException {
    return createTempFile(dir, prefix, suffix, create, true);
  }

  /** Moves the file to the new path, replacing what is there. */
  public static void rename(@NotNull File source, @NotNull File target) throws java.io.IOException {
    java.nio.file.Files.move(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static @org.jetbrains.annotations.Nullable File getParentFile(@NotNull File file) {
    return file.getParentFile();
  }
}
