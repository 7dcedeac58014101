// Stand-in for the host platform's ComponentsListFocusTraversalPolicy: moves focus along a list of components, wrapping around.
package com.intellij.util.ui.table;

import org.jetbrains.annotations.NotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.List;

/**
 * Focus wraps around getOrderedComponents; a component missing from it counts as index -1, so next
 * gives the first and previous the second-to-last.
 */
public abstract class ComponentsListFocusTraversalPolicy extends FocusTraversalPolicy {
  protected abstract @NotNull List<Component> getOrderedComponents();

  private Component step(Component component, int delta) {
    List<Component> components = getOrderedComponents();
    if (components.isEmpty()) return null;
    int index = components.indexOf(component);
    return components.get(Math.floorMod(index + delta, components.size()));
  }

  @Override
  public Component getComponentAfter(Container root, Component component) {
    return step(component, 1);
  }

  @Override
  public Component getComponentBefore(Container root, Component component) {
    return step(component, -1);
  }

  @Override
  public Component getFirstComponent(Container root) {
    List<Component> components = getOrderedComponents();
    return components.isEmpty() ? null : components.get(0);
  }

  @Override
  public Component getLastComponent(Container root) {
    List<Component> components = getOrderedComponents();
    return components.isEmpty() ? null : components.get(components.size() - 1);
  }

  @Override
  public Component getDefaultComponent(Container root) {
    return getFirstComponent(root);
  }
}
