// Stand-in for the host platform's VirtualFile: a file or directory of a VirtualFileSystem.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract @NotNull String getName();

  public abstract @NotNull String getPath();

  public abstract @NotNull VirtualFileSystem getFileSystem();

  /** Whether the file lies in the local file system. */
  public boolean isInLocalFileSystem() {
    return getFileSystem() instanceof LocalFileSystem;
  }

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract boolean isWritable();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  public abstract @NotNull InputStream getInputStream() throws IOException;

  public abstract long getTimeStamp();

  public abstract long getLength();

  public void refresh(boolean asynchronous, boolean recursive) {
    refresh(asynchronous, recursive, null);
  }

  public @NotNull String getUrl() {
    return getFileSystem().getProtocol() + "://" + getPath();
  }

  public @NotNull String getPresentableUrl() {
    return getPath();
  }

  public @Nullable String getCanonicalPath() {
    return getPath();
  }

  public boolean exists() {
    return isValid();
  }

  public @Nullable String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public @NotNull String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public @NotNull Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  public @NotNull Path toNioPath() {
    return Path.of(getPath());
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    VirtualFile[] children = getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  /** The file (not a directory) at the relative path under this one. */
  public @Nullable VirtualFile findFile(@NotNull String relativePath) {
    VirtualFile file = findFileByRelativePath(relativePath);
    return file == null || file.isDirectory() ? null : file;
  }

  public @Nullable VirtualFile findFileByRelativePath(@NotNull String relativePath) {
    VirtualFile file = this;
    for (String part : relativePath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }

  /** Creates the file on disk in this directory and returns it. */
  public @NotNull VirtualFile createChildData(Object requestor, @NotNull String name) throws IOException {
    Path child = toNioPath().resolve(name);
    java.nio.file.Files.createFile(child);
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(child);
    if (file == null) throw new IOException("Cannot create " + child);
    return file;
  }

  /** Writes the bytes to the file on disk. */
  public void setBinaryContent(byte @NotNull [] content) throws IOException {
    java.nio.file.Files.write(toNioPath(), content);
  }

  private Charset myCharset;

  public void setCharset(Charset charset) {
    myCharset = charset;
  }

  /** The child of that name, created on disk when missing. */
  public @NotNull VirtualFile findOrCreateChildData(Object requestor, @NotNull String name) throws IOException {
    VirtualFile child = findChild(name);
    return child != null ? child : createChildData(requestor, name);
  }

  /** Deletes the file (a directory with all it holds) on disk. */
  public void delete(Object requestor) throws IOException {
    Path path = toNioPath();
    if (java.nio.file.Files.isDirectory(path)) {
      try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(path)) {
        for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) java.nio.file.Files.delete(p);
      }
    }
    else {
      java.nio.file.Files.deleteIfExists(path);
    }
  }

  public static final String PROP_NAME = "name";
  public static final String PROP_SYMLINK_TARGET = "symlink";

  /** Changes with every change of the file; here its time stamp. */
  public long getModificationStamp() {
    return getTimeStamp();
  }
  /** Changes with every change of the file; here its time stamp. */
  public long getModificationCount() {
    return getTimeStamp();
  }

  /** Whether this file's name is compared case-sensitively, as its file system does. */
  public boolean isCaseSensitive() {
    return getFileSystem().isCaseSensitive();
  }

  public void setBinaryContent(byte @NotNull [] content, long newModificationStamp, long newTimeStamp) throws IOException {
    setBinaryContent(content);
    if (newTimeStamp > 0) toNioPath().toFile().setLastModified(newTimeStamp);
  }

  public @NotNull com.intellij.openapi.fileTypes.FileType getFileType() {
    return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFile(this);
  }

  /** Files are read straight from the disk here, so there is nothing to refresh; the callback runs at once. */
  public void refresh(boolean asynchronous, boolean recursive, @org.jetbrains.annotations.Nullable Runnable postRunnable) {
    if (postRunnable != null) postRunnable.run();
  }

  /** The file with symbolic links in its path resolved; null when it cannot be resolved. */
  public @org.jetbrains.annotations.Nullable VirtualFile getCanonicalFile() {
    try {
      return LocalFileSystem.getInstance().findFileByNioFile(toNioPath().toRealPath());
    }
    catch (java.io.IOException | UnsupportedOperationException e) {
      return null;
    }
  }

  /** Renames the file on disk to the new name in the same directory. */
  public void rename(@org.jetbrains.annotations.Nullable Object requestor, @NotNull String newName) throws java.io.IOException {
    java.nio.file.Path path = toNioPath();
    java.nio.file.Files.move(path, path.resolveSibling(newName));
  }

  /** The name shown to the user; the file name here. */
  public @NotNull String getPresentableName() {
    return getName();
  }

  /** A stream that replaces the file's content with what is written to it once closed. */
  public @NotNull java.io.OutputStream getOutputStream(Object requestor) throws IOException {
    VirtualFile file = this;
    return new java.io.ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        super.close();
        file.setBinaryContent(toByteArray());
      }
    };
  }

  public @NotNull CharSequence getNameSequence() {
    return getName();
  }
}
