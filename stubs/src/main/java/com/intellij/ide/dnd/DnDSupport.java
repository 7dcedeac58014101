// Stand-in for the host platform's DnDSupport: sets up a component as a drag source or drop target; there is no drag and drop here.
package com.intellij.ide.dnd;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public final class DnDSupport {
  private final JComponent myComponent;
  private boolean myAsSource = true;
  private DnDTargetChecker myTargetChecker;
  private DnDDropHandler myDropHandler;

  private DnDSupport(@NotNull JComponent component) {
    myComponent = component;
  }

  public static @NotNull DnDSupport createBuilder(@NotNull JComponent component) {
    return new DnDSupport(component);
  }

  public @NotNull DnDSupport disableAsSource() {
    myAsSource = false;
    return this;
  }

  public @NotNull DnDSupport setTargetChecker(@NotNull DnDTargetChecker checker) {
    myTargetChecker = checker;
    return this;
  }

  public @NotNull DnDSupport setDropHandler(@NotNull DnDDropHandler handler) {
    myDropHandler = handler;
    return this;
  }

  public void install() {
  }
}
