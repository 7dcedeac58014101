/*
 * Parameters for a message that sets a batch of compile commands, together with macros files given
 * as a list of paths and a list of contents, and a lastBatch flag.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;

public class ClionSetCDBParams {
  
  @NonNull
  private final List<ClionCompileCommandParams> commands;
  
  @NonNull
  private final List<String> macrosPaths;
  
  @NonNull
  private final List<String> macrosContents;
  
  private final boolean lastBatch;

  /**
   * The lists are stored as passed, not copied, so the caller's later changes to them show here.
   */
  public ClionSetCDBParams(List<ClionCompileCommandParams> commands, List<String> macrosPaths, List<String> macrosContents,
                           boolean lastBatch) {
    this.commands = commands;
    this.macrosPaths = macrosPaths;
    this.macrosContents = macrosContents;
    this.lastBatch = lastBatch;
  }

}
