// Stand-in for the host platform's UI DSL Placeholder: a place in a row whose component can be set and replaced later.
package com.intellij.ui.dsl.builder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class Placeholder {
  private final JPanel myHolder;
  private @Nullable JComponent myComponent;

  public Placeholder(@NotNull JPanel holder) {
    myHolder = holder;
    myHolder.setLayout(new BorderLayout());
  }

  public @Nullable JComponent getComponent() {
    return myComponent;
  }

  public void setComponent(@Nullable JComponent component) {
    myHolder.removeAll();
    myComponent = component;
    if (component != null) myHolder.add(component, BorderLayout.CENTER);
    myHolder.revalidate();
  }
}
