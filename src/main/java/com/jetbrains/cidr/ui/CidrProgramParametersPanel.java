/*
 * Extends the common program-parameters form with three sub-panels: input redirection, elevation
 * and console options. initComponents creates them and addComponents appends them after the
 * inherited fields. setAnchor and setupAnchor align their labels with the rest of the form. reset
 * loads each sub-panel when the configuration implements that sub-panel's options interface, while
 * applyTo writes back only the sub-panels that are currently visible.
 */
package com.jetbrains.cidr.ui;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.InputRedirectAware;
import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.execution.ui.CommonProgramParametersPanel;
import com.intellij.execution.ui.ProgramInputRedirectPanel;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.MacrosDialog;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.ConsoleOptions;
import com.jetbrains.cidr.execution.ElevationOptions;

import java.util.function.Predicate;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class CidrProgramParametersPanel extends CommonProgramParametersPanel {
  protected ProgramInputRedirectPanel myProgramInputRedirectPanel;
  protected ElevationPanel myElevationPanel;
  private ConsoleOptionsPanel myConsoleOptionsPanel;

  /**
   * Evaluated once when the class loads, and true only on Windows with the registry key enabled
   * (its default is false); it gates whether the console-options panel can ever be shown.
   */
  private static final boolean USE_EXTERNAL_CONSOLE_ENABLE =
    SystemInfo.isWindows && Registry.is("cidr.run.configuration.useExternalConsoleEnable", false);

  public CidrProgramParametersPanel() {
    this(true);
  }

  public CidrProgramParametersPanel(boolean init) {
    super(init);
  }

  @Override
  protected void initComponents() {
    // The sub-panels are created before the superclass setup runs, so addComponents, setAnchor and
    // initMacroSupport, which all dereference them, find them non-null if that setup reaches them.
    myProgramInputRedirectPanel = new ProgramInputRedirectPanel();
    myElevationPanel = new ElevationPanel();
    myConsoleOptionsPanel = new ConsoleOptionsPanel();
    // With the flag off the panel stays hidden, and since applyTo skips invisible sub-panels,
    // console options are then never written to the configuration.
    if (!USE_EXTERNAL_CONSOLE_ENABLE) {
      myConsoleOptionsPanel.setVisible(false);
    }
    super.initComponents();
  }

  @NotNull
  protected EnvironmentVariablesComponent createEnvironmentVariablesComponent() {
    return new CidrEnvironmentVariablesComponent();
  }

  @Override
  protected void addComponents() {
    // Calling the superclass first places the three sub-panels after the inherited fields, in this
    // order.
    super.addComponents();
    add(myProgramInputRedirectPanel);
    add(myElevationPanel);
    add(myConsoleOptionsPanel);
  }

  protected final boolean isMacroSupportEnabled() {
    return true;
  }

  @NotNull
  protected Predicate<? super Macro> getCommonMacroFilter() {
    // Any macro whose name starts with "CMake" is excluded from the common macro list; every other
    // macro passes.
    Predicate<Macro> predicate = m -> !m.getName().startsWith("CMake");
    return predicate;
  }

  @Override
  protected void initMacroSupport() {
    super.initMacroSupport();
    // The cast requires the redirect panel's text field to be an ExtendableTextField; only
    // file-path macros are offered there.
    addMacroSupport((ExtendableTextField)myProgramInputRedirectPanel.getComponent().getTextField(), MacrosDialog.Filters.FILE_PATH);
  }

  @Override
  public void setAnchor (final JComponent labelAnchor) {
    super.setAnchor(labelAnchor);
    myProgramInputRedirectPanel.setAnchor(labelAnchor);
    myElevationPanel.setAnchor(labelAnchor);
    myConsoleOptionsPanel.setAnchor(labelAnchor);
  }

  @Override
  protected void setupAnchor() {
    super.setupAnchor();
    // Only this panel and the redirect panel are merged for the shared anchor; the elevation and
    // console panels receive it through setAnchor instead.
    myAnchor = UIUtil.mergeComponentsWithAnchor(new PanelWithAnchor[]{this,
                                                myProgramInputRedirectPanel});
  }

  public void setOwnComponentsVisibility(boolean value) {
    myElevationPanel.setVisible(value);
    myProgramInputRedirectPanel.setVisible(value);
    // When the flag is off the console panel is left untouched, so it stays hidden.
    if (USE_EXTERNAL_CONSOLE_ENABLE) {
      myConsoleOptionsPanel.setVisible(value);
    }
  }

  @Override
  public void applyTo(@NotNull CommonProgramRunConfigurationParameters configuration) {
    super.applyTo(configuration);

    // The visibility check means a hidden sub-panel leaves the matching configuration values
    // unchanged.
    if (configuration instanceof InputRedirectAware.InputRedirectOptions && myProgramInputRedirectPanel.isVisible()) {
      myProgramInputRedirectPanel.applyTo((InputRedirectAware.InputRedirectOptions) configuration);
    }
    if (configuration instanceof ElevationOptions && myElevationPanel.isVisible()) {
      myElevationPanel.applyTo((ElevationOptions) configuration);
    }
    if (configuration instanceof ConsoleOptions && myConsoleOptionsPanel.isVisible()) {
      myConsoleOptionsPanel.applyTo((ConsoleOptions)configuration);
    }
  }

  @Override
  public void reset(@NotNull CommonProgramRunConfigurationParameters configuration) {
    super.reset(configuration);

    // Unlike applyTo, reset ignores visibility, so hidden sub-panels still load their values and
    // hold them if shown later.
    if (configuration instanceof InputRedirectAware.InputRedirectOptions) {
      myProgramInputRedirectPanel.reset((InputRedirectAware.InputRedirectOptions) configuration);
    }
    if (configuration instanceof ElevationOptions) {
      myElevationPanel.reset((ElevationOptions) configuration);
    }
    if (configuration instanceof ConsoleOptions) {
      myConsoleOptionsPanel.reset((ConsoleOptions)configuration);
    }
  }
}
