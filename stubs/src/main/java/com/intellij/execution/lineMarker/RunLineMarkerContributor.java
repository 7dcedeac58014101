// Stand-in for the host platform's RunLineMarkerContributor: the run/debug gutter marker a language offers on a PSI element.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Function;

public abstract class RunLineMarkerContributor {
  public abstract @Nullable Info getInfo(@NotNull PsiElement element);

  /** The marker of the slower background pass; the fast pass's one unless the contributor computes its own. */
  public @Nullable Info getSlowInfo(@NotNull PsiElement element) {
    return getInfo(element);
  }

  /** A marker: its icon, tooltip and the actions its menu offers. */
  public static class Info {
    public final @Nullable Icon icon;
    public final @Nullable Function<? super PsiElement, String> tooltipProvider;
    public final AnAction @NotNull [] actions;

    public Info(@Nullable Icon icon, @Nullable Function<? super PsiElement, String> tooltipProvider, AnAction @NotNull ... actions) {
      this.icon = icon;
      this.tooltipProvider = tooltipProvider;
      this.actions = actions;
    }
  }

  /** A marker with the icon whose menu runs the element with each executor. */
  public static @NotNull Info withExecutorActions(@Nullable Icon icon) {
    return new Info(icon, null, ExecutorAction.getActions(0));
  }
}
