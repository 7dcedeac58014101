// Stand-in for the host platform's RunLineMarkerProvider: makes the run marker of an element from its contributors' markers.
package com.intellij.execution.lineMarker;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RunLineMarkerProvider {
  private RunLineMarkerProvider() {
  }

  /** One marker with the given icon; its menu holds the actions of all the infos. */
  public static @NotNull LineMarkerInfo<PsiElement> createLineMarker(@NotNull PsiElement element,
                                                                     @Nullable Icon icon,
                                                                     @NotNull List<RunLineMarkerContributor.Info> infos) {
    List<AnAction> actions = new ArrayList<>();
    for (RunLineMarkerContributor.Info info : infos) {
      actions.addAll(Arrays.asList(info.actions));
    }
    return new LineMarkerInfo<>(element, icon, actions);
  }
}
