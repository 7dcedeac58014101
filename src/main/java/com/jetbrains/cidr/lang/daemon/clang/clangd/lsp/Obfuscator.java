package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import java.util.List;

/**
 * Hides the user's code and paths in what is sent out with a clangd report.
 */
public interface Obfuscator {
  /**
   * The source text with its names replaced by neutral ones and its literals emptied.
   */
  String obfuscate(String text);

  String obfuscatePath(String path);

  List<String> obfuscateCommandLine(List<String> commandLine);
}
