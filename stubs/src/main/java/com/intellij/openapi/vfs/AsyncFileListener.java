// Stand-in for the host platform's AsyncFileListener: prepares, from a batch of file events, the changes to apply around the VFS update.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface AsyncFileListener {
  @Nullable ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events);

  interface ChangeApplier {
    default void beforeVfsChange() {
    }

    default void afterVfsChange() {
    }
  }
}
