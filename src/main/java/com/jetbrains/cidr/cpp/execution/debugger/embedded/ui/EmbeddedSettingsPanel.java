/*
 * Lays out a two-row form, with a label in column 0 and a browse field in column 1 on each row,
 * above a filler that takes the spare height so the rows stay at the top; callers reach the fields
 * through the getters.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.ui;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** The Embedded Development settings page: the OpenOCD and STM32CubeMX locations. */
public class EmbeddedSettingsPanel extends JPanel {
  private final TextFieldWithBrowseButton myOpenOcdLocation = new TextFieldWithBrowseButton();
  private final TextFieldWithBrowseButton myStm32CubeMXLocation = new TextFieldWithBrowseButton();

  public EmbeddedSettingsPanel() {
    super(new GridBagLayout());
    addRow(0, "OpenOCD location:", myOpenOcdLocation);
    addRow(1, "STM32CubeMX location:", myStm32CubeMXLocation);
    GridBagConstraints filler = new GridBagConstraints();
    filler.gridy = 2;
    // Only this row has a weighty of 1, so it takes all the extra height; without it GridBagLayout
    // would center the rows vertically.
    filler.weighty = 1;
    add(new JPanel(), filler);
  }

  private void addRow(int row, @NotNull String label, @NotNull TextFieldWithBrowseButton field) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(4, 0, 4, 8);
    add(new JLabel(label), c);
    // The label's constraints are reused for the field, and only the field gets a weightx, so it
    // alone widens with the panel.
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(field, c);
  }

  public @NotNull TextFieldWithBrowseButton getOpenOcdLocation() {
    return myOpenOcdLocation;
  }

  public @NotNull TextFieldWithBrowseButton getStm32CubeMXLocation() {
    return myStm32CubeMXLocation;
  }
}
