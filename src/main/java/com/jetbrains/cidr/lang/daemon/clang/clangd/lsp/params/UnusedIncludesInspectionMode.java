package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * How clangd reports unused includes for a file sent with a compile command.
 */
public enum UnusedIncludesInspectionMode {
  Off,
  RemoveCompletelyUnused,
  RemoveNotDirectlyUsed,
  RemoveNotRequired
}
