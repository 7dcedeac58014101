// Stand-in for the host platform's ComponentWithBrowseButton: a component with a "..." button beside it.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final JButton myButton = new JButton("...");

  public ComponentWithBrowseButton(@NotNull Comp component) {
    super(new BorderLayout());
    myComponent = component;
    add(component, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public @NotNull Comp getChildComponent() {
    return myComponent;
  }

  public @NotNull JButton getButton() {
    return myButton;
  }

  public void addActionListener(@NotNull java.awt.event.ActionListener listener) {
    myButton.addActionListener(listener);
  }
}
