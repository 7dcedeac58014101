// Stand-in for the host platform's ActionToolbar: a row of buttons for the actions of a group.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ActionToolbar {
  private final String place;
  private final ActionGroup group;
  private final boolean horizontal;
  private final JPanel component = new JPanel();
  private @Nullable JComponent targetComponent;

  public ActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    this.place = place;
    this.group = group;
    this.horizontal = horizontal;
    // the toolbar's buttons are found from its component, as they stand in it at the host
    component.putClientProperty(ActionToolbar.class, this);
  }

  public @NotNull String getPlace() {
    return place;
  }

  public @NotNull ActionGroup getActionGroup() {
    return group;
  }

  public @NotNull JComponent getComponent() {
    return component;
  }

  public @Nullable JComponent getTargetComponent() {
    return targetComponent;
  }

  public void setTargetComponent(@Nullable JComponent targetComponent) {
    this.targetComponent = targetComponent;
  }

  /** The least size of a toolbar button. */
  public static final java.awt.Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new java.awt.Dimension(22, 22);
}
