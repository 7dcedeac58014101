// Stand-in for the host platform's CommonProgramParametersPanel: the program arguments, working directory and
// environment fields of a run configuration editor.
package com.intellij.execution.ui;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.ide.macro.Macro;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.fields.ExtendableTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommonProgramParametersPanel extends JPanel implements PanelWithAnchor {
  protected LabeledComponent<RawCommandLineEditor> myProgramParametersComponent;
  protected LabeledComponent<JTextField> myWorkingDirectoryComponent;
  protected EnvironmentVariablesComponent myEnvVariablesComponent;
  protected JComponent myAnchor;
  private final List<ExtendableTextField> myMacroFields = new ArrayList<>();

  public CommonProgramParametersPanel() {
    this(true);
  }

  public CommonProgramParametersPanel(boolean init) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    if (init) {
      initComponents();
      addComponents();
      if (isMacroSupportEnabled()) initMacroSupport();
      setupAnchor();
    }
  }

  protected void initComponents() {
    myProgramParametersComponent = LabeledComponent.create(new RawCommandLineEditor(), "Program arguments:", "West");
    myWorkingDirectoryComponent = LabeledComponent.create(new ExtendableTextField(), "Working directory:", "West");
    myEnvVariablesComponent = createEnvironmentVariablesComponent();
  }

  protected @NotNull EnvironmentVariablesComponent createEnvironmentVariablesComponent() {
    return new EnvironmentVariablesComponent();
  }

  protected void addComponents() {
    add(myProgramParametersComponent);
    add(myWorkingDirectoryComponent);
    add(myEnvVariablesComponent);
  }

  protected boolean isMacroSupportEnabled() {
    return false;
  }

  protected @NotNull Predicate<? super Macro> getCommonMacroFilter() {
    return macro -> true;
  }

  /**
   * Empty in this stub, so no field gets macro support even when isMacroSupportEnabled returns
   * true; the platform's version registers its text fields here.
   */
  protected void initMacroSupport() {
  }

  /** Remembers the field as one that takes macros; no macro popup is shown here. */
  protected void addMacroSupport(@NotNull ExtendableTextField textField, @NotNull Predicate<? super Macro> macroFilter) {
    myMacroFields.add(textField);
  }

  /**
   * The panel itself becomes the anchor; the platform's version merges the labeled fields into one
   * shared anchor so that their labels line up.
   */
  protected void setupAnchor() {
    myAnchor = this;
  }

  @Override
  public @Nullable JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(@Nullable JComponent anchor) {
    myAnchor = anchor;
  }

  public void applyTo(@NotNull CommonProgramRunConfigurationParameters configuration) {
    configuration.setProgramParameters(myProgramParametersComponent.getComponent().getText());
    configuration.setWorkingDirectory(myWorkingDirectoryComponent.getComponent().getText());
    configuration.setEnvs(myEnvVariablesComponent.getEnvs());
    configuration.setPassParentEnvs(myEnvVariablesComponent.isPassParentEnvs());
  }

  public void reset(@NotNull CommonProgramRunConfigurationParameters configuration) {
    myProgramParametersComponent.getComponent().setText(configuration.getProgramParameters());
    myWorkingDirectoryComponent.getComponent().setText(configuration.getWorkingDirectory());
    myEnvVariablesComponent.setEnvs(configuration.getEnvs());
    myEnvVariablesComponent.setPassParentEnvs(configuration.isPassParentEnvs());
  }
}
