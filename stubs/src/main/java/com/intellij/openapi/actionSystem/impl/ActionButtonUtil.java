// Stand-in for the host platform's ActionButtonUtil: finds the toolbar button of an action within a component.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

public final class ActionButtonUtil {
  private ActionButtonUtil() {
  }

  /** The first button within {@code component} (itself included) that the condition accepts, or null. */
  public static @Nullable ActionButton findActionButton(@Nullable Component component, @NotNull Predicate<? super ActionButton> condition) {
    if (component instanceof ActionButton button && condition.test(button)) return button;
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        ActionButton found = findActionButton(child, condition);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The button of the action registered under {@code actionId}, or null. */
  public static @Nullable ActionButton findActionButtonById(@Nullable Component component, @NotNull String actionId) {
    return findActionButton(component, button -> actionId.equals(ActionManager.getInstance().getId(button.getAction())));
  }
}
