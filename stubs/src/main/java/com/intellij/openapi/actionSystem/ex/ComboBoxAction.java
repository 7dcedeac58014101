// Stand-in for the host platform's ComboBoxAction: a toolbar combo box whose popup lists the actions of a group.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public abstract class ComboBoxAction extends AnAction implements CustomComponentAction {
  public abstract @NotNull DefaultActionGroup createPopupActionGroup(@NotNull JComponent button, @NotNull DataContext dataContext);

  @Override
  public @NotNull JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place) {
    return new ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
  }

  /** Opens the popup of the group's actions under the combo box. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    JComponent button = createCustomComponent(e.getPresentation(), e.getPlace());
    DefaultActionGroup group = createPopupActionGroup(button, e.getDataContext());
    JBPopupFactory.getInstance().createActionGroupPopup(null, group, e.getDataContext(), null, true).showUnderneathOf(button);
  }
}
