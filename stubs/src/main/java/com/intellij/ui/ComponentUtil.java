// Stand-in for the host platform's ComponentUtil: look-ups in a Swing component tree.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComponentUtil {
  private ComponentUtil() {
  }

  /** The components of that type in the tree under [container], depth first, the container first. */
  public static <T extends Component> List<T> findComponentsOfType(Container container, Class<? extends T> type) {
    List<T> result = new ArrayList<>();
    collect(container, type, result);
    return result;
  }

  /** The nearest parent of [component] (the component itself first) of that type, or null. */
  public static <T> @Nullable T getParentOfType(@NotNull Class<? extends T> type, @Nullable Component component) {
    for (Component c = component; c != null; c = c.getParent()) {
      if (type.isInstance(c)) return type.cast(c);
    }
    return null;
  }

  private static <T extends Component> void collect(Component component, Class<? extends T> type, List<T> result) {
    if (component == null) return;
    if (type.isInstance(component)) result.add(type.cast(component));
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) collect(child, type, result);
    }
  }
}
