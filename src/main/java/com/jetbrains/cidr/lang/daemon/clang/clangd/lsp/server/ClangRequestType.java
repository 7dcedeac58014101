package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * What a request sent to clangd does; used for scheduling, logging and statistics.
 */
public enum ClangRequestType {
  Open,
  Close,
  Delete,
  Change,
  Reparse,
  CancelParse,
  Save,
  GotoDefinition,
  DumpAST,
  DumpTokens,
  FormatRange,
  RequestClangFormat,
  DumpCompilationDatabase,
  DumpUnsavedFiles,
  DumpMemoryStat,
  CrashServer,
  ShutDown,
  Wait,
  Misc
}
