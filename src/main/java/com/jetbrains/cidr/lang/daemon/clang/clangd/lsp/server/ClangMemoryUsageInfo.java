/*
 * Holds memory figures as final fields fixed in the constructor, with a nested type for each
 * file's share. It has the same shape as ClionMemoryUsageInfo in the params package, but here the
 * fields are final and the list is annotated non-null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Memory clangd uses, in kilobytes: in total, for document drafts, for unsaved files and per file.
 */
public class ClangMemoryUsageInfo {
  private final int myWorkingSet;
  private final int myDrafts;
  private final int myUnsaved;
  /**
   * Kept as the list passed in, not copied, so the caller must not change it afterwards.
   */
  @NotNull private final List<PerFile> myPerFile;

  public ClangMemoryUsageInfo(int workingSet, int drafts, int unsaved, @NotNull List<PerFile> perFile) {
    myWorkingSet = workingSet;
    myDrafts = drafts;
    myUnsaved = unsaved;
    myPerFile = perFile;
  }

  public int getWorkingSet() {
    return myWorkingSet;
  }

  public int getDrafts() {
    return myDrafts;
  }

  public int getUnsaved() {
    return myUnsaved;
  }

  @NotNull
  public List<PerFile> getPerFile() {
    return myPerFile;
  }

  /**
   * One file's path and its size in kilobytes, both final.
   */
  public static class PerFile {
    @NotNull private final String myPath;
    private final int myKb;

    public PerFile(@NotNull String path, int kb) {
      myPath = path;
      myKb = kb;
    }

    @NotNull
    public String getPath() {
      return myPath;
    }

    public int getKb() {
      return myKb;
    }
  }
}
