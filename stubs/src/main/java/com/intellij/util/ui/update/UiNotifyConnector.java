// Stand-in for the host platform's UiNotifyConnector: runs an action when a component is first
// shown.
package com.intellij.util.ui.update;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

public final class UiNotifyConnector implements com.intellij.openapi.Disposable {
  private UiNotifyConnector() {
  }

  @Override
  public void dispose() {
  }

  public static void doWhenFirstShown(@NotNull JComponent component, @NotNull Runnable runnable) {
    if (component.isShowing()) {
      runnable.run();
      return;
    }
    component.addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
          component.removeHierarchyListener(this);
          runnable.run();
        }
      }
    });
  }

  /**
   * Tells the target when the component is shown and when it is hidden.
   */
  public UiNotifyConnector(@NotNull java.awt.Component component, @NotNull Activatable target) {
    component.addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        if (component.isShowing()) {
          target.showNotify();
        }
        else {
          target.hideNotify();
        }
      }
    });
  }
}
