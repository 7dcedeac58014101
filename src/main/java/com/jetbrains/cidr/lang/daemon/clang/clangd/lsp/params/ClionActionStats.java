package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * The timings of one server action on a file: the last run, the total and how many runs, in
 * milliseconds.
 */
public class ClionActionStats {
  private String name;
  private long lastTimeMs;
  private long totalTimeMs;
  private int counter;

  public ClionActionStats(String name, long lastTimeMs, long totalTimeMs, int counter) {
    this.name = name;
    this.lastTimeMs = lastTimeMs;
    this.totalTimeMs = totalTimeMs;
    this.counter = counter;
  }

  public String getName() {
    return name;
  }

  public long getLastTimeMs() {
    return lastTimeMs;
  }

  public long getTotalTimeMs() {
    return totalTimeMs;
  }

  public int getCounter() {
    return counter;
  }
}
