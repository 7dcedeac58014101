package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.Map;

/**
 * clangd's answer to a timing statistics request: the file asked about and its actions by name.
 */
public class ClionFileStats {
  private String fileName;
  private Map<String, ClionActionStats> actions;

  public ClionFileStats(String fileName, Map<String, ClionActionStats> actions) {
    this.fileName = fileName;
    this.actions = actions;
  }

  public String getFileName() {
    return fileName;
  }

  public Map<String, ClionActionStats> getActions() {
    return actions;
  }
}
