/*
 * Adds a file path, an extra range and a list of code actions to the LSP diagnostic; only getters
 * exist here, and each returns null for any field left unassigned.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import java.util.List;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Range;

public class ClionDiagnostic extends Diagnostic {
  private String clionFilePath;
  private Range clionRange;
  private List<CodeAction> codeActions;

  public String getClionFilePath() {
    return clionFilePath;
  }

  public Range getClionRange() {
    return clionRange;
  }

  public List<CodeAction> getCodeActions() {
    return codeActions;
  }
}
