// Stand-in for the host platform's IntentionMenuContributor: the intentionMenuContributor extension that adds actions to an editor's intention menu.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface IntentionMenuContributor {
  void collectActions(@NotNull Editor hostEditor,
                      @NotNull PsiFile hostFile,
                      @NotNull ShowIntentionsPass.IntentionsInfo intentions,
                      int passIdToShowIntentionsFor,
                      int offset);
}
