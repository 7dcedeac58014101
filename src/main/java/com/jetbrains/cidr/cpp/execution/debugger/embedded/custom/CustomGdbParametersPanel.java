/*
 * Builds and syncs the settings form for a custom GDB server run configuration, adding server
 * executable, remote target, download type, reset command and startup delay fields to the
 * inherited program-parameters panel. initComponents creates the extra widgets, lets the
 * superclass build its own, then renames the inherited arguments label and collapses the advanced
 * section. addComponents fixes the top-to-bottom order, and setAnchor aligns every label to one
 * column. reset copies a CustomGdbServerRunConfiguration into the fields and applyTo writes them
 * back, so each field read in one must be written in the other.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.execution.CommonProgramRunConfigurationParameters;
import com.intellij.execution.ui.CommonProgramParametersPanel;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vcs.changes.RefreshablePanel;
import com.intellij.ui.AbstractTitledSeparatorWithIcon;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.panels.HorizontalLayout;
import com.jetbrains.cidr.cpp.CPPBundle;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType;
import com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.RadioButtonPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class CustomGdbParametersPanel extends CommonProgramParametersPanel {

  private TextFieldWithBrowseButton myGdbServerFileField;
  private JBTextField myGdbRemoteField;
  private JBIntSpinner myDelayField;
  private JBTextField myResetCommandField;

  private LabeledComponent<TextFieldWithBrowseButton> myGdbServerComponent;
  private LabeledComponent<JBTextField> myResetCommandComponent;
  private LabeledComponent<JBTextField> myGdbRemoteComponent;
  private LabeledComponent<?> myDelayComponent;
  private AbstractTitledSeparatorWithIcon myOptionsSeparator;

  private RadioButtonPanel<DownloadType> myDownloadGroup;
  private LabeledComponent<RadioButtonPanel<DownloadType>> myDownloadComponent;

  @Override
  protected void initComponents() {
    JBTextField innerGdbServerField = new JBTextField();
    // The path is only placeholder text; a field left blank still yields an empty string in
    // applyTo.
    innerGdbServerField.getEmptyText().setText("/usr/bin/gdbserver");
    myGdbServerFileField = new TextFieldWithBrowseButton(innerGdbServerField);
    myGdbServerFileField.addBrowseFolderListener(
      "Select GDB Server Executable",
      null,
      null,
      FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
    );
    myGdbServerComponent = LabeledComponent.create(myGdbServerFileField, "GDB Server:", "West");

    myGdbRemoteField = new JBTextField();
    myGdbRemoteField.getEmptyText().setText(CPPBundle.message("gdbRemote.command.hint"));
    myGdbRemoteComponent = LabeledComponent.create(myGdbRemoteField, CPPBundle.message("gdbRemote.command"), "West");

    // One radio button per DownloadType constant; applyTo and reset move the chosen constant to
    // and from the configuration.
    myDownloadGroup = new RadioButtonPanel<>(DownloadType.values());
    myDownloadComponent = LabeledComponent.create(myDownloadGroup, "Download executable", "West");

    // Unlike the hint fields above, this is real text, so new configurations get "monitor reset"
    // unless the user clears it.
    myResetCommandField = new JBTextField("monitor reset");
    myResetCommandComponent = LabeledComponent.create(myResetCommandField, "Reset command", "West");

    // Starts at 0 ms, allows 0 to 1,000,000 ms, and steps by 500, so one arrow click from 0 gives
    // 500.
    myDelayField = new JBIntSpinner(0, 0, 1000000, 500);
    myDelayField.setToolTipText("GDB Server Startup Delay");
    final JPanel delayPanel = new JPanel(new HorizontalLayout(0));
    delayPanel.add(myDelayField, HorizontalLayout.LEFT);
    delayPanel.add(new JBLabel("ms"), HorizontalLayout.LEFT);
    myDelayComponent = LabeledComponent.create(delayPanel, "Startup delay", "West");

    // A collapsible header whose own content panel is empty; expanding or collapsing it only shows
    // or hides four rows already added to this panel, so new advanced rows must be toggled in both
    // onImpl and offImpl.
    myOptionsSeparator = new AbstractTitledSeparatorWithIcon(
      AllIcons.General.ArrowRight,
      AllIcons.General.ArrowDown,
      "Advanced GDB Server options"
    ) {
      @Override
      protected RefreshablePanel createPanel() {
        return new RefreshablePanel() {
          @Override
          public void refresh() {

          }

          @Override
          public JPanel getPanel() {
            return new JPanel();
          }
        };
      }

      @Override
      protected void initOnImpl() {

      }

      @Override
      protected void onImpl() {
        myWorkingDirectoryComponent.setVisible(true);
        myEnvVariablesComponent.setVisible(true);
        myResetCommandComponent.setVisible(true);
        myDelayComponent.setVisible(true);
      }

      @Override
      protected void offImpl() {
        myWorkingDirectoryComponent.setVisible(false);
        myEnvVariablesComponent.setVisible(false);
        myResetCommandComponent.setVisible(false);
        myDelayComponent.setVisible(false);
      }
    };

    // Runs after the custom widgets exist but before the lines below, which touch inherited
    // components.
    super.initComponents();

    myProgramParametersComponent.getLabel().setText("GDB Server args:");
    // Starts collapsed; this must follow super.initComponents() because offImpl hides the
    // inherited working-directory and environment rows.
    myOptionsSeparator.off();
  }

  @Override
  protected void addComponents() {
    // The add order is the on-screen order; the four rows after the separator are the ones it
    // hides.
    add(myDownloadComponent);
    add(myGdbRemoteComponent);
    add(myGdbServerComponent);

    add(myProgramParametersComponent);
    add(myOptionsSeparator);

    add(myWorkingDirectoryComponent);
    add(myEnvVariablesComponent);
    add(myResetCommandComponent);
    add(myDelayComponent);
  }

  @Override
  public void setAnchor(final JComponent anchor) {
    // Giving every labeled row the same anchor lines up their labels in one column.
    super.setAnchor(anchor);
    myGdbServerComponent.setAnchor(anchor);
    myGdbRemoteComponent.setAnchor(anchor);
    myDelayComponent.setAnchor(anchor);
    myResetCommandComponent.setAnchor(anchor);
    myProgramParametersComponent.setAnchor(anchor);
    myDownloadComponent.setAnchor(anchor);

    myWorkingDirectoryComponent.setAnchor(anchor);
    myEnvVariablesComponent.setAnchor(anchor);
  }

  @Override
  public void applyTo(@NotNull CommonProgramRunConfigurationParameters configuration) {
    // Common fields are written first; the cast below throws ClassCastException for any other
    // configuration class.
    super.applyTo(configuration);

    final CustomGdbServerRunConfiguration customGdbConfig = (CustomGdbServerRunConfiguration)configuration;
    customGdbConfig.setServerExecutable(myGdbServerFileField.getText());
    customGdbConfig.setGdbRemoteString(myGdbRemoteField.getText());
    // The spinner's millisecond value is stored as the configuration's warm-up time.
    customGdbConfig.setWarmUpMs(myDelayField.getNumber());
    customGdbConfig.setResetCommand(myResetCommandField.getText());
    customGdbConfig.setDownloadType(myDownloadGroup.getSelectedValue());

  }

  @Override
  public void reset(@NotNull CommonProgramRunConfigurationParameters configuration) {
    // Mirrors applyTo field for field, so a reset followed by applyTo leaves the configuration's
    // values as they were.
    super.reset(configuration);

    final CustomGdbServerRunConfiguration gdbConfiguration = (CustomGdbServerRunConfiguration)configuration;
    myGdbServerFileField.setText(gdbConfiguration.getServerExecutable());
    myGdbRemoteField.setText(gdbConfiguration.getGdbRemoteString());
    myDelayField.setValue(gdbConfiguration.getWarmUpMs());
    myResetCommandField.setText(gdbConfiguration.getResetCommand());
    myDownloadGroup.setSelectedValue(gdbConfiguration.getDownloadType());
  }
}
