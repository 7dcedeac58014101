// Stand-in for the host platform's LocalFileSystem: virtual files read straight from the disk.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static @NotNull LocalFileSystem getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getProtocol() {
    return PROTOCOL;
  }

  @Override
  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return findFileByNioFile(Path.of(path));
  }

  public @Nullable VirtualFile findFileByIoFile(@NotNull File file) {
    return findFileByNioFile(file.toPath());
  }

  public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
    Path absolute = path.toAbsolutePath().normalize();
    return Files.exists(absolute) ? new DiskFile(absolute) : null;
  }

  @Override
  public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  public @Nullable VirtualFile refreshAndFindFileByIoFile(@NotNull File file) {
    return findFileByIoFile(file);
  }

  public @Nullable VirtualFile refreshAndFindFileByNioFile(@NotNull Path path) {
    return findFileByNioFile(path);
  }

  /** Files are read from the disk here; a refresh may find the tree changed there, so the change count goes up. */
  @Override
  public void refresh(boolean asynchronous) {
    VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS.incModificationCount();
  }

  /** The files loaded for the path; each is read from the disk here, so the one file there if it exists. */
  public @NotNull Iterable<VirtualFile> findCachedFilesForPath(@NotNull String path) {
    VirtualFile file = findFileByPath(path);
    return file == null ? java.util.List.of() : java.util.List.of(file);
  }

  private final class DiskFile extends VirtualFile implements VirtualFileWithId {
    private final Path path;

    DiskFile(Path path) {
      this.path = path;
    }

    @Override
    public @NotNull String getName() {
      Path name = path.getFileName();
      return name == null ? path.toString() : name.toString();
    }

    @Override
    public @NotNull String getPath() {
      return path.toString().replace('\\', '/');
    }

    @Override
    public @NotNull VirtualFileSystem getFileSystem() {
      return LocalFileSystem.this;
    }

    @Override
    public boolean isDirectory() {
      return Files.isDirectory(path);
    }

    @Override
    public boolean isValid() {
      return Files.exists(path);
    }

    @Override
    public boolean isWritable() {
      return Files.isWritable(path);
    }

    @Override
    public @Nullable VirtualFile getParent() {
      Path parent = path.getParent();
      return parent == null ? null : new DiskFile(parent);
    }

    @Override
    public VirtualFile @Nullable [] getChildren() {
      if (!isDirectory()) return null;
      try (Stream<Path> list = Files.list(path)) {
        return list.sorted().map(DiskFile::new).toArray(VirtualFile[]::new);
      }
      catch (IOException e) {
        return EMPTY_ARRAY;
      }
    }

    @Override
    public byte @NotNull [] contentsToByteArray() throws IOException {
      return Files.readAllBytes(path);
    }

    @Override
    public @NotNull InputStream getInputStream() throws IOException {
      return Files.newInputStream(path);
    }

    @Override
    public long getTimeStamp() {
      try {
        return Files.getLastModifiedTime(path).toMillis();
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public long getLength() {
      try {
        return Files.size(path);
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive) {
    }

    @Override
    public @NotNull Path toNioPath() {
      return path;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof DiskFile other && other.path.equals(path);
    }

    @Override
    public int hashCode() {
      return path.hashCode();
    }

    /** One id per path for the life of the application, as the host's file records have. */
    @Override
    public int getId() {
      return FILE_IDS.computeIfAbsent(path, p -> NEXT_FILE_ID.incrementAndGet());
    }

    /** The encoding set for the path, kept for the life of the application as the host keeps it per file. */
    @Override
    public @NotNull java.nio.charset.Charset getCharset() {
      return FILE_CHARSETS.getOrDefault(path, super.getCharset());
    }

    @Override
    public void setCharset(java.nio.charset.Charset charset) {
      if (charset == null) FILE_CHARSETS.remove(path); else FILE_CHARSETS.put(path, charset);
    }
  }

  private static final java.util.Map<Path, java.nio.charset.Charset> FILE_CHARSETS = new java.util.concurrent.ConcurrentHashMap<>();

  private static final java.util.Map<Path, Integer> FILE_IDS = new java.util.concurrent.ConcurrentHashMap<>();
  private static final java.util.concurrent.atomic.AtomicInteger NEXT_FILE_ID = new java.util.concurrent.atomic.AtomicInteger();

  /** Files are read straight from the disk here, so there is nothing to refresh. */
  public void refreshFiles(@NotNull Iterable<? extends VirtualFile> files) {
  }

  /** Files are read straight from the disk here, so there is nothing to refresh. */
  public void refreshIoFiles(@NotNull Iterable<? extends File> files) {
  }

  /** Files are read straight from the disk here, so there is nothing to refresh; the callback runs at once. */
  public void refreshIoFiles(@NotNull Iterable<? extends File> files, boolean async, boolean recursive, @org.jetbrains.annotations.Nullable Runnable onFinish) {
    if (onFinish != null) onFinish.run();
  }

  /** The file if the file system has already seen it; the disk is read directly here. */
  public @Nullable VirtualFile findFileByPathIfCached(@NotNull String path) {
    return findFileByPath(path);
  }

  /** Refreshes the files the file system has seen; they are read from the disk directly here. */
  public void refreshWithoutFileWatcher(boolean asynchronous) {
    refresh(asynchronous);
  }

  private final java.util.List<VirtualFileListener> myVirtualFileListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addVirtualFileListener(@NotNull VirtualFileListener listener) {
    myVirtualFileListeners.add(listener);
  }
}
