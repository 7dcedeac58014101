// Stand-in for the host platform's CoverageOptions: a block a coverage engine adds to the coverage settings page.
package com.intellij.coverage;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public abstract class CoverageOptions {
  public abstract @Nullable JComponent createComponent();

  public abstract boolean isModified();

  public abstract void apply();

  public abstract void reset();

  public void disposeUIResources() {
  }
}
