// Stand-in for the host platform's PopupHandler: gives a component the context menu of an action group.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

public abstract class PopupHandler extends MouseAdapter {
  /** The group is kept on the component under the place name; no menu is painted here. */
  public static @NotNull MouseListener installPopupHandler(@NotNull JComponent component, @NotNull ActionGroup group,
                                                          @NotNull String place, @NotNull ActionManager actionManager) {
    component.putClientProperty(place, group);
    MouseListener listener = new MouseAdapter() {
    };
    component.addMouseListener(listener);
    return listener;
  }
}
