/*
 * Copies the administrator-privileges choice between one check box and an ElevationOptions: reset
 * puts the stored flag into the box, and applyTo writes the box's state back.
 */
package com.jetbrains.cidr.ui;

import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.execution.ElevationOptions;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "run with administrator privileges" check box of a run configuration editor.
 */
public class ElevationPanel extends JPanel implements PanelWithAnchor {
  private final JBCheckBox myElevatedCheckBox = new JBCheckBox(CidrBundle.message("run.configuration.run.with.administrator.privileges"));
  /**
   * Kept only to be returned by getAnchor; this panel itself never lays anything out by it.
   */
  private JComponent myAnchor;

  public ElevationPanel() {
    add(myElevatedCheckBox);
  }

  /**
   * Only the elevated flag is set; the rest of the options stays untouched.
   */
  public void applyTo(@NotNull ElevationOptions options) {
    options.setElevated(myElevatedCheckBox.isSelected());
  }

  public void reset(@NotNull ElevationOptions options) {
    myElevatedCheckBox.setSelected(options.isElevated());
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
