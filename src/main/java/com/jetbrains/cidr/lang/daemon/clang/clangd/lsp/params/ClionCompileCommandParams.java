/*
 * Holds the compile command for one file as sent to the server in a reparse request. The uri,
 * entryUri and directory fields carry lsp4j's @NonNull, so lsp4j message validation requires them
 * to be present. The other fields are optional. The inspection mode is final and has no setter, so
 * it is fixed at construction, while the remaining fields stay mutable through plain setters.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.jetbrains.annotations.NotNull;

public class ClionCompileCommandParams {
  @NonNull
  private String uri;
  @NonNull
  private String entryUri;
  @NonNull
  private String directory;
  private List<String> commandLine;
  private String output;
  private boolean needAST;

  @NonNull
  @NotNull
  private final UnusedIncludesInspectionMode unusedIncludesInspectionMode;

  public ClionCompileCommandParams(String uri,
                                   String entryUri,
                                   String directory,
                                   List<String> commandLine,
                                   String output,
                                   boolean needAST,
                                   @NotNull UnusedIncludesInspectionMode unusedIncludesInspectionMode) {
    this.uri = uri;
    this.entryUri = entryUri;
    this.directory = directory;
    this.commandLine = commandLine;
    this.output = output;
    this.needAST = needAST;
    this.unusedIncludesInspectionMode = unusedIncludesInspectionMode;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getEntryUri() {
    return entryUri;
  }

  public void setEntryUri(String entryUri) {
    this.entryUri = entryUri;
  }

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public List<String> getCommandLine() {
    return commandLine;
  }

  public void setCommandLine(List<String> commandLine) {
    this.commandLine = commandLine;
  }

  public String getOutput() {
    return output;
  }

  public void setOutput(String output) {
    this.output = output;
  }

  public boolean isNeedAST() {
    return needAST;
  }

  public void setNeedAST(boolean needAST) {
    this.needAST = needAST;
  }

  @NotNull
  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode() {
    return unusedIncludesInspectionMode;
  }
}
