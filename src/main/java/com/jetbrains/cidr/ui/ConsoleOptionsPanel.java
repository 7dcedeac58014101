/*
 * Copies the external-console choice between one check box and a ConsoleOptions: reset loads the
 * stored flag into the box, and applyTo writes the box's state back.
 */
package com.jetbrains.cidr.ui;

import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.execution.ConsoleOptions;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "use external console" check box of a run configuration editor.
 */
public class ConsoleOptionsPanel extends JPanel implements PanelWithAnchor {
  private final JBCheckBox myExternalConsoleCheckBox = new JBCheckBox(CidrBundle.message("run.configuration.use.external.console"));
  /**
   * The anchor is only kept and handed back; nothing in this panel reads it.
   */
  private JComponent myAnchor;

  public ConsoleOptionsPanel() {
    add(myExternalConsoleCheckBox);
  }

  /**
   * Sets only this one flag; anything else in the options is left as it is.
   */
  public void applyTo(@NotNull ConsoleOptions options) {
    options.setUseExternalConsole(myExternalConsoleCheckBox.isSelected());
  }

  public void reset(@NotNull ConsoleOptions options) {
    myExternalConsoleCheckBox.setSelected(options.isUseExternalConsole());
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
