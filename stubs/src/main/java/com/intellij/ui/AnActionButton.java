// Stand-in for the host platform's AnActionButton: an action shown as a toolbar button over a component.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.awt.Point;

public abstract class AnActionButton extends AnAction {
  private JComponent myContextComponent;

  public AnActionButton() {
  }

  public AnActionButton(@Nullable String text, @Nullable Icon icon) {
    super(text, null, icon);
  }

  public @Nullable JComponent getContextComponent() {
    return myContextComponent;
  }

  public void setContextComponent(@Nullable JComponent component) {
    myContextComponent = component;
  }

  /** Where a popup of the button opens: under its component. */
  public RelativePoint getPreferredPopupPoint() {
    JComponent component = myContextComponent;
    return new RelativePoint(component, new Point(0, component == null ? 0 : component.getHeight()));
  }
  private com.intellij.openapi.actionSystem.ShortcutSet myShortcut;

  public void setShortcut(@Nullable com.intellij.openapi.actionSystem.ShortcutSet shortcut) {
    myShortcut = shortcut;
  }
}
