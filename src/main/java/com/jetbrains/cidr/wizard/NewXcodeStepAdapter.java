/*
 * Base for wizard steps: each step registers itself with the given parent Disposable, so it is
 * disposed together with the parent. Subclasses report whether the wizard may finish and which
 * component should take focus.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.wizard.StepAdapter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class NewXcodeStepAdapter extends StepAdapter implements Disposable {
  protected NewXcodeStepAdapter(@NotNull Disposable parent) {
    Disposer.register(parent, this);
  }

  @Override
  public void dispose() {}

  public abstract boolean canFinish();

  public abstract JComponent getPreferredFocusedComponent();

}
