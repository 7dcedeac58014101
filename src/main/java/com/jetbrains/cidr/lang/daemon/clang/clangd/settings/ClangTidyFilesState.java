package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The clang-tidy configuration files known in a project, at most one per directory.
 */
public interface ClangTidyFilesState {
  @NotNull
  List<File> getClangTidyFiles();

  void setClangTidyFiles(@NotNull List<File> clangTidyFiles);

  void addClangTidyFile(@NotNull File clangTidyFile);

  default void clearClangTidyFiles() {
    setClangTidyFiles(List.of());
  }

  void removeClangTidyFile(@NotNull File clangTidyFile);

  boolean hasClangTidyFilesInPath(@NotNull File file);
}
