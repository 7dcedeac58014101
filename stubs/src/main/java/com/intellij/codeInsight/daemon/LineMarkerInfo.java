// Stand-in for the host platform's LineMarkerInfo: a gutter marker of a PSI element, with its icon and the actions of its menu.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.List;

public class LineMarkerInfo<T extends PsiElement> {
  private final T myElement;
  private final Icon myIcon;
  private final List<AnAction> myActions;

  public LineMarkerInfo(@NotNull T element, @Nullable Icon icon, @NotNull List<AnAction> actions) {
    myElement = element;
    myIcon = icon;
    myActions = actions;
  }

  public @NotNull T getElement() {
    return myElement;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  public @NotNull List<AnAction> getActions() {
    return myActions;
  }

  /** Paints the marker's icon. */
  public static class LineMarkerGutterIconRenderer<T extends PsiElement> extends GutterIconRenderer {
    private final LineMarkerInfo<T> myInfo;

    public LineMarkerGutterIconRenderer(@NotNull LineMarkerInfo<T> info) {
      myInfo = info;
    }

    public @NotNull LineMarkerInfo<T> getLineMarkerInfo() {
      return myInfo;
    }

    @Override
    public Icon getIcon() {
      return myInfo.getIcon();
    }
  }
}
