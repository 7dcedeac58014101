package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * One command for the clangd indexer (pause, resume, rebuild, ...) and its argument.
 */
public class ClionIndexerCommandParams {
  private String command;
  private String argument;

  public ClionIndexerCommandParams(String command, String argument) {
    this.command = command;
    this.argument = argument;
  }

  public String getCommand() {
    return command;
  }

  public String getArgument() {
    return argument;
  }
}
