// Stand-in for the host platform's QuickFixAction: attaches a fix to a highlight.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuickFixAction {
  private QuickFixAction() {
  }

  public static void registerQuickFixAction(@Nullable HighlightInfo info, @Nullable IntentionAction action) {
    if (info != null && action != null) info.registerFix(action, null, null, null, null);
  }

  public static void registerQuickFixActions(@Nullable HighlightInfo info, @Nullable com.intellij.openapi.util.TextRange fixRange,
                                             @NotNull Iterable<? extends IntentionAction> actions) {
    if (info == null) return;
    for (IntentionAction action : actions) info.registerFix(action, null, null, fixRange, null);
  }
}
