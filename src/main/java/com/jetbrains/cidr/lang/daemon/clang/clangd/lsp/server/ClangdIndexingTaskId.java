package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * Which stage of indexing the clangd indexer reports: the preprocessing of the project's files,
 * then the indexing proper.
 */
public enum ClangdIndexingTaskId {
  preprocessing,
  indexing
}
