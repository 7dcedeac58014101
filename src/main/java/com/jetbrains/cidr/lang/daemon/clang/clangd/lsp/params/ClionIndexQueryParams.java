package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * A query to the clangd index: the name text to match, and whether only the IDE's own index is
 * searched.
 */
public class ClionIndexQueryParams {
  private String query;
  private boolean onlyCLionIndex;

  public ClionIndexQueryParams(String query, boolean onlyCLionIndex) {
    this.query = query;
    this.onlyCLionIndex = onlyCLionIndex;
  }

  public String getQuery() {
    return query;
  }

  public boolean isOnlyCLionIndex() {
    return onlyCLionIndex;
  }
}
