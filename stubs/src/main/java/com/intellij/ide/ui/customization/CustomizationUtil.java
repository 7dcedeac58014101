// Stand-in for the host platform's CustomizationUtil: shows a registered action group as the context menu of a component.
package com.intellij.ide.ui.customization;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class CustomizationUtil {
  private CustomizationUtil() {
  }

  /** On a popup click, lists the actions of the group registered under groupId (none when it is not registered). */
  public static void installPopupHandler(@NotNull JComponent component, @NotNull String groupId, @NotNull String place) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        show(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        show(e);
      }

      private void show(MouseEvent e) {
        if (!e.isPopupTrigger() || !(ActionManager.getInstance().getAction(groupId) instanceof ActionGroup group)) return;
        JPopupMenu menu = new JPopupMenu(place);
        for (AnAction action : group.getChildren(null)) {
          menu.add(new JMenuItem(action.getTemplatePresentation().getText()));
        }
        menu.show(component, e.getX(), e.getY());
      }
    });
  }
}
