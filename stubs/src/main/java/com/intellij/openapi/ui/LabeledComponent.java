// Stand-in for the host platform's LabeledComponent: a component with its label beside it.
package com.intellij.openapi.ui;

import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * Lays the label and the component out in a BorderLayout panel; the anchor is only stored and the
 * layout never reads it, while the platform lines the label up with its anchor.
 */
public class LabeledComponent<Comp extends JComponent> extends JPanel implements PanelWithAnchor {
  private final JBLabel myLabel = new JBLabel();
  private Comp myComponent;
  private JComponent myAnchor;

  public LabeledComponent() {
    super(new BorderLayout());
  }

  /** The component with the label at the given side ({@code "West"}, {@code "North"}, ...). */
  public static <Comp extends JComponent> @NotNull LabeledComponent<Comp> create(@NotNull Comp component, @NotNull String text,
                                                                                @NotNull String labelConstraints) {
    LabeledComponent<Comp> result = new LabeledComponent<>();
    result.myLabel.setText(text);
    result.add(result.myLabel, labelConstraints);
    result.setComponent(component);
    return result;
  }

  public void setComponent(@NotNull Comp component) {
    if (myComponent != null) remove(myComponent);
    myComponent = component;
    add(component, BorderLayout.CENTER);
  }

  public Comp getComponent() {
    return myComponent;
  }

  public @NotNull JBLabel getLabel() {
    return myLabel;
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  @Override
  public @Nullable JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(@Nullable JComponent anchor) {
    myAnchor = anchor;
  }
}
