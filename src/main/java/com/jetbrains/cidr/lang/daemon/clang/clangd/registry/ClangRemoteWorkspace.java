package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the clangd server was told, as the IDE keeps track of it: whether the server is paused and
 * which files it holds as unsaved (by URL), and the text it was last sent for a file, as the files
 * registry keeps it.
 */
public final class ClangRemoteWorkspace {
  private volatile boolean myPaused = false;
  private final Set<String> myUnsavedFiles = new HashSet<>();
  private final @Nullable Supplier<ClangFilesRegistry> myRegistry;

  public ClangRemoteWorkspace() {
    this(null);
  }

  public ClangRemoteWorkspace(@Nullable Supplier<ClangFilesRegistry> registry) {
    myRegistry = registry;
  }

  /**
   * What the server holds for the url, seen through a {@link RemoteFile}; null when the url is not
   * registered or the workspace has no registry.
   */
  public <T> @Nullable T apply(@NotNull String url, @NotNull Function<? super RemoteFile, ? extends T> function) {
    if (myRegistry == null) {
      return null;
    }
    return myRegistry.get().apply(modifier -> {
      ClangFileSharedData data = modifier.getSharedData(url);
      return data != null ? function.apply(new RemoteFile(data)) : null;
    });
  }

  /**
   * One file as the server holds it.
   */
  public static final class RemoteFile {
    private final @NotNull ClangFileSharedData myData;

    private RemoteFile(@NotNull ClangFileSharedData data) {
      myData = data;
    }

    /**
     * The text last sent to the server; null when none was sent since it started.
     */
    public @Nullable String getContent() {
      return ClangFileRemoteProperties.REMOTE_CONTENT.getValue(myData);
    }
  }

  public boolean isPaused() {
    return myPaused;
  }

  public void setPaused(boolean paused) {
    myPaused = paused;
  }

  /**
   * Records whether the server holds the file at the URL as unsaved (changed) or saved.
   */
  public void setUnsaved(@NotNull String url, boolean unsaved) {
    synchronized (myUnsavedFiles) {
      if (unsaved) {
        myUnsavedFiles.add(url);
      }
      else {
        myUnsavedFiles.remove(url);
      }
    }
  }

  /**
   * A copy, so callers may iterate it while the server is told of more changes.
   */
  @NotNull
  public Set<String> getUnsavedFiles() {
    synchronized (myUnsavedFiles) {
      return new HashSet<>(myUnsavedFiles);
    }
  }
}
