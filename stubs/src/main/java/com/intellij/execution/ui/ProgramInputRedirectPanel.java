// Stand-in for the host platform's ProgramInputRedirectPanel: a check box and file field for redirecting program input.
package com.intellij.execution.ui;

import com.intellij.execution.InputRedirectAware;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.fields.ExtendableTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A check box and a file field; applyTo stores their state in the options, with an empty field as
 * a null path, and reset loads it back.
 */
public class ProgramInputRedirectPanel extends JPanel implements PanelWithAnchor {
  private final JBCheckBox myCheckBox = new JBCheckBox("Redirect input from:");
  private final TextFieldWithBrowseButton myInputFile = new TextFieldWithBrowseButton(new ExtendableTextField());
  private JComponent myAnchor;

  public ProgramInputRedirectPanel() {
    add(myCheckBox);
    add(myInputFile);
  }

  public @NotNull TextFieldWithBrowseButton getComponent() {
    return myInputFile;
  }

  public void applyTo(@NotNull InputRedirectAware.InputRedirectOptions options) {
    options.setRedirectInput(myCheckBox.isSelected());
    options.setRedirectInputPath(myInputFile.getText().isEmpty() ? null : myInputFile.getText());
  }

  public void reset(@NotNull InputRedirectAware.InputRedirectOptions options) {
    myCheckBox.setSelected(options.isRedirectInput());
    myInputFile.setText(options.getRedirectInputPath());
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
