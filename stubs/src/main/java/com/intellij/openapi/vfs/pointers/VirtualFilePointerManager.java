// Stand-in for the host platform's VirtualFilePointerManager: makes file pointers that live until their parent is disposed; a
// pointer finds its file through the local file system each time it is asked.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePointerManager {
  private static final VirtualFilePointerManager INSTANCE = new VirtualFilePointerManager();

  public static @NotNull VirtualFilePointerManager getInstance() {
    return INSTANCE;
  }

  private static final class UrlPointer implements VirtualFilePointer {
    private final String myUrl;

    UrlPointer(@NotNull String url) {
      myUrl = url;
    }

    @Override
    public @NotNull String getFileName() {
      return myUrl.substring(myUrl.lastIndexOf('/') + 1);
    }

    @Override
    public @Nullable VirtualFile getFile() {
      return VirtualFileManager.getInstance().findFileByUrl(myUrl);
    }

    @Override
    public @NotNull String getUrl() {
      return myUrl;
    }

    @Override
    public @NotNull String getPresentableUrl() {
      return myUrl.startsWith("file://") ? myUrl.substring("file://".length()) : myUrl;
    }

    @Override
    public boolean isValid() {
      return getFile() != null;
    }

    /** Pointers to one URL are interchangeable, as the host hands out one pointer per URL. */
    @Override
    public boolean equals(Object o) {
      return o instanceof UrlPointer other && myUrl.equals(other.myUrl);
    }

    @Override
    public int hashCode() {
      return myUrl.hashCode();
    }

    @Override
    public String toString() {
      return myUrl;
    }
  }

  public @NotNull VirtualFilePointer create(@NotNull String url, @NotNull Disposable parent, @Nullable VirtualFilePointerListener listener) {
    return new UrlPointer(url);
  }

  public @NotNull VirtualFilePointer create(@NotNull VirtualFile file, @NotNull Disposable parent, @Nullable VirtualFilePointerListener listener) {
    return new UrlPointer(file.getUrl());
  }

  public @NotNull VirtualFilePointer duplicate(@NotNull VirtualFilePointer pointer, @NotNull Disposable parent,
                                               @Nullable VirtualFilePointerListener listener) {
    return new UrlPointer(pointer.getUrl());
  }
}
