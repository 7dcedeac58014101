/*
 * Holds one memory report as totals plus a per-file list; every value is set once by the
 * constructor. The fields are mutable-typed and non-final, and the list is kept as the reference
 * passed in.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

/**
 * clangd's answer to a memory statistics request; sizes are in kilobytes.
 */
public class ClionMemoryUsageInfo {
  private int workingSet;
  private int drafts;
  private int unsaved;
  /**
   * The caller's list itself, not a copy; changes made to it later show through getPerFile.
   */
  private List<PerFile> perFile;

  public ClionMemoryUsageInfo(int workingSet, int drafts, int unsaved, List<PerFile> perFile) {
    this.workingSet = workingSet;
    this.drafts = drafts;
    this.unsaved = unsaved;
    this.perFile = perFile;
  }

  public int getWorkingSet() {
    return workingSet;
  }

  public int getDrafts() {
    return drafts;
  }

  public int getUnsaved() {
    return unsaved;
  }

  public List<PerFile> getPerFile() {
    return perFile;
  }

  /**
   * One file's share of memory: its path and size, set once.
   */
  public static class PerFile {
    private String path;
    private int kb;

    public PerFile(String path, int kb) {
      this.path = path;
      this.kb = kb;
    }

    public String getPath() {
      return path;
    }

    public int getKb() {
      return kb;
    }
  }
}
