package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told of every new file version and every change of the shared data in a {@link ClangFilesRegistry}.
 */
public interface ClangFilesRegistryListener {
  default void onCreated(@NotNull ClangFile file) {
  }

  default void onSharedDataPut(@NotNull String url, @NotNull ClangFileSharedData.Key<?> key, @Nullable Object data) {
  }

  default void onSharedRemotePropertiesDropped(@NotNull String url) {
  }
}
