/*
 * Holds at most one clang-tidy file per directory, keyed by the `FileUtil` hash of its parent
 * directory. It answers whether a file's directory, or any directory above it, has one. Every
 * public method is `synchronized` on the instance, which guards the plain `HashMap`.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ClangTidyFilesStateImpl implements ClangTidyFilesState {

  /**
   * Two files with the same parent directory share a key, so the later one replaces the earlier
   * one.
   */
  private final Map<Integer, File> clangTidyFilesMap = new HashMap<>();

  @NotNull
  @Override
  public synchronized List<File> getClangTidyFiles() {
    return ContainerUtil.immutableList(new ArrayList<>(clangTidyFilesMap.values()));
  }

  @Override
  public synchronized void setClangTidyFiles(@NotNull List<File> clangTidyFiles) {
    // Clearing first makes this replace the whole state rather than merge into it.
    clangTidyFilesMap.clear();
    for (File clangTidyFile : clangTidyFiles) {
      processClangTidyFile(clangTidyFile);
    }
  }

  @Override
  public synchronized void addClangTidyFile(@NotNull File clangTidyFile) {
    processClangTidyFile(clangTidyFile);
  }

  @Override
  public synchronized void removeClangTidyFile(@NotNull File clangTidyFile) {
    // Removal goes by parent directory, so it drops whatever entry is stored for that directory,
    // even a different file in it.
    File parentFile = clangTidyFile.getParentFile();
    if (parentFile != null) {
      clangTidyFilesMap.remove(getHashCode(parentFile));
    }
  }

  @Override
  public synchronized boolean hasClangTidyFilesInPath(@NotNull File file) {
    // For a file `/a/b/c.cpp` the walk checks `/a/b`, then `/a`, then `/`, and returns `true` if
    // any of them has an entry.
    File dir = file.isDirectory() ? file : file.getParentFile();
    while (dir != null) {
      if (clangTidyFilesMap.containsKey(getHashCode(dir))) {
        return true;
      }
      dir = dir.getParentFile();
    }
    return false;
  }

  private void processClangTidyFile(@NotNull File clangTidyFile) {
    // A file with no parent directory is silently ignored.
    File parentFile = clangTidyFile.getParentFile();
    if (parentFile != null) {
      clangTidyFilesMap.put(getHashCode(parentFile), clangTidyFile);
    }
  }

  private static int getHashCode(@NotNull File file) {
    return FileUtil.fileHashCode(file);
  }
}
