// Stand-in for the host platform's FormBuilder: stacks components in a panel, one per row.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class FormBuilder {
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private int myLine = 0;

  public static @NotNull FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  public @NotNull FormBuilder addComponent(@NotNull JComponent component) {
    return addComponent(component, 0);
  }

  public @NotNull FormBuilder addComponent(@NotNull JComponent component, int topInset) {
    myPanel.add(component, new GridBagConstraints(0, myLine++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.HORIZONTAL, new Insets(topInset, 0, 0, 0), 0, 0));
    return this;
  }

  public @NotNull JPanel getPanel() {
    return myPanel;
  }

  private int myFormLeftIndent;

  public @org.jetbrains.annotations.NotNull FormBuilder setFormLeftIndent(int indent) {
    myFormLeftIndent = indent;
    return this;
  }

  public @org.jetbrains.annotations.NotNull FormBuilder addLabeledComponent(@org.jetbrains.annotations.Nullable String labelText, @org.jetbrains.annotations.NotNull JComponent component) {
    JPanel row = new JPanel(new java.awt.BorderLayout(5, 0));
    if (labelText != null) row.add(new javax.swing.JLabel(labelText), java.awt.BorderLayout.WEST);
    row.add(component, java.awt.BorderLayout.CENTER);
    myPanel.add(row, new GridBagConstraints(0, myLine++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(0, myFormLeftIndent, 0, 0), 0, 0));
    return this;
  }

  public @org.jetbrains.annotations.NotNull FormBuilder addSeparator() {
    return addComponent(new javax.swing.JSeparator());
  }

  private int myHorizontalGap;

  /** The gap between a label and its component. */
  public @NotNull FormBuilder setHorizontalGap(int gap) {
    // Stored only: labels stay 5 pixels from their component, where the platform's FormBuilder
    // uses this gap.
    myHorizontalGap = gap;
    return this;
  }

  private boolean myAlignLabelOnRight;

  public @NotNull FormBuilder setAlignLabelOnRight(boolean alignLabelOnRight) {
    // Stored only; the platform's FormBuilder right-aligns labels when this is set.
    myAlignLabelOnRight = alignLabelOnRight;
    return this;
  }

  private boolean myVertical;

  /** Whether labels stand above their components instead of beside them. */
  public @NotNull FormBuilder setVertical(boolean vertical) {
    // Stored only; labels always stand beside their components, unlike the platform's FormBuilder.
    myVertical = vertical;
    return this;
  }

  public @NotNull FormBuilder addLabeledComponent(@org.jetbrains.annotations.Nullable String labelText, @NotNull JComponent component, int topInset) {
    if (topInset > 0) addComponent(new JPanel(), topInset);
    return addLabeledComponent(labelText, component);
  }
}
