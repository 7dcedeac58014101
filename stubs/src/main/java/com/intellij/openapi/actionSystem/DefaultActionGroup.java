// Stand-in for the host platform's DefaultActionGroup: an action group that keeps the actions added to it.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> actions = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction @NotNull ... actions) {
    this(Arrays.asList(actions));
  }

  public DefaultActionGroup(@NotNull List<? extends AnAction> actions) {
    this.actions.addAll(actions);
  }

  public DefaultActionGroup(@Nullable String name, boolean popup) {
    super(name, popup);
  }

  public void add(@NotNull AnAction action) {
    actions.add(action);
  }

  public void addAll(@NotNull List<? extends AnAction> actions) {
    this.actions.addAll(actions);
  }

  /**
   * Adds nothing in this stub, while the platform appends a separator to the children.
   */
  public void addSeparator() {
  }

  public void remove(@NotNull AnAction action) {
    actions.remove(action);
  }

  public int getChildrenCount() {
    return actions.size();
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return actions.toArray(AnAction.EMPTY_ARRAY);
  }

  public DefaultActionGroup(@Nullable String name, @NotNull List<? extends AnAction> actions) {
    this(actions);
    getTemplatePresentation().setText(name);
  }

  public void addAll(@NotNull AnAction @NotNull ... actions) {
    this.actions.addAll(java.util.Arrays.asList(actions));
    addAll(java.util.Arrays.asList(actions));
  }

  public DefaultActionGroup(@NotNull java.util.function.Supplier<String> name, boolean popup) {
    // This stub reads the text once, unlike the platform, which keeps the supplier.
    this(name.get(), popup);
  }

  /** Adds a separator with a title. */
  public void addSeparator(@Nullable String separatorText) {
    add(new Separator(separatorText));
  }
}
