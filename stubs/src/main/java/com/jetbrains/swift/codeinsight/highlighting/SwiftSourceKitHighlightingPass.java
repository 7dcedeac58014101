// Stand-in for the Swift language engine's SourceKit highlighting pass: SourceKit is not here, so the pass finds and applies nothing.
package com.jetbrains.swift.codeinsight.highlighting;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class SwiftSourceKitHighlightingPass extends TextEditorHighlightingPass {
  public static final Logger LOG = Logger.getInstance(SwiftSourceKitHighlightingPass.class);

  public SwiftSourceKitHighlightingPass(@NotNull Project project, @NotNull Document document, boolean runIntentionPassAfter) {
    super(project, document, runIntentionPassAfter);
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
  }

  @Override
  public void doApplyInformationToEditor() {
  }
}
