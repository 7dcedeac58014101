// Stand-in for the host platform's VirtualFileManager: finds files by URL in the local file system.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
public class VirtualFileManager implements com.intellij.openapi.util.ModificationTracker {
  /** The application's one manager, which is its service as in the host. */
  public static @NotNull VirtualFileManager getInstance() {
    return com.intellij.openapi.application.ApplicationManager.getApplication().getService(VirtualFileManager.class);
  }

  public @Nullable VirtualFile findFileByUrl(@NotNull String url) {
    String prefix = "file://";
    if (!url.startsWith(prefix)) return null;
    return LocalFileSystem.getInstance().findFileByPath(url.substring(prefix.length()));
  }

  public @Nullable VirtualFile findFileByNioPath(@NotNull java.nio.file.Path path) {
    return LocalFileSystem.getInstance().findFileByNioFile(path);
  }

  public @Nullable VirtualFile refreshAndFindFileByNioPath(@NotNull java.nio.file.Path path) {
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
  }

  /** The application-level topic of virtual file system changes. */
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    new com.intellij.util.messages.Topic<>("VFS changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

  /** The application-level topic of virtual file system changes, delivered off the UI thread. */
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable> VFS_CHANGES_BG =
    new com.intellij.util.messages.Topic<>("VFS changes (background)", com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable.class);

  public static @NotNull String constructUrl(@NotNull String protocol, @NotNull String path) {
    return protocol + "://" + path;
  }

  private final java.util.List<VirtualFileListener> myVirtualFileListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addVirtualFileListener(@NotNull VirtualFileListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    myVirtualFileListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myVirtualFileListeners.remove(listener));
  }

  private final java.util.Map<String, VirtualFileSystem> myFileSystems = new java.util.concurrent.ConcurrentHashMap<>();

  /** The local file system for "file", else the file system registered (virtualFileSystem extension) under the protocol. */
  public @Nullable VirtualFileSystem getFileSystem(@Nullable String protocol) {
    if (protocol == null) return null;
    if ("file".equals(protocol)) return LocalFileSystem.getInstance();
    return myFileSystems.computeIfAbsent(protocol, p -> {
      for (com.intellij.ide.plugins.PluginDescriptorLoader.ExtensionEntry entry : com.intellij.ide.plugins.PluginDescriptorLoader.loaded().extensions()) {
        if ("com.intellij.virtualFileSystem".equals(entry.extensionPoint()) && p.equals(entry.attributes().get("key"))) {
          return (VirtualFileSystem)com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.getInstance().createExtension(entry);
        }
      }
      return null;
    });
  }

  /** A modification tracker of the file system, as the host's is: the changes of the file tree it has seen. */
  @Override
  public long getModificationCount() {
    return VFS_STRUCTURE_MODIFICATIONS.getModificationCount();
  }

  /** Counts the changes of the file tree's structure (files made, deleted, moved, renamed). */
  public static final com.intellij.openapi.util.SimpleModificationTracker VFS_STRUCTURE_MODIFICATIONS = new com.intellij.openapi.util.SimpleModificationTracker();
}
