/*
 * Builds a form with a target combo, a build configuration combo, rows a subclass adds, and a
 * program parameters panel, then moves their values to and from a run configuration. Choosing a
 * target refills the configuration combo through onTargetSelected. resetEditorFrom sets the target
 * before the configuration, because the configuration list depends on the target. applyEditorTo
 * stores the pair as BuildTargetAndConfigurationData and leaves the parameters to the panel. The
 * combos and the panel are created in createEditor, so reset and apply need it to run first.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.ui.CidrProgramParametersPanel;

import java.awt.GridBagLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings editor of a run configuration that builds a target: the target, the configuration to
 * build it in, and the program's parameters.
 */
public abstract class CidrRunConfigurationSettingsEditor<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>,
  RC extends CidrRunConfiguration<BC, TARGET>, BCH extends CidrBuildConfigurationHelper<BC, TARGET>> extends SettingsEditor<RC> {
  @NotNull protected final Project myProject;
  @NotNull protected final BCH myConfigHelper;

  /**
   * Protected so subclasses can read it; it is null until createEditor runs.
   */
  protected ComboBox<TARGET> myTargetCombo;
  private ComboBox<BC> myConfigurationCombo;
  private CidrProgramParametersPanel myParametersPanel;

  public CidrRunConfigurationSettingsEditor(@NotNull Project project, @NotNull BCH configHelper) {
    myProject = project;
    myConfigHelper = configHelper;
  }

  @NotNull
  @Override
  protected JComponent createEditor() {
    JPanel panel = new JPanel(new GridBagLayout());
    // Column 1, the fields, takes the spare width, while the labels in column 0 keep their natural
    // width.
    GridBag g = new GridBag().setDefaultWeightX(1, 1.0).setDefaultFill(GridBag.HORIZONTAL);
    // Order sets the layout: target and configuration rows first, then the subclass's rows, then
    // the parameters panel on a full-width line of its own.
    createEditorInner(panel, g);
    createAdditionalControls(panel, g);
    myParametersPanel = createProgramParametersPanel();
    panel.add(myParametersPanel, g.nextLine().coverLine());
    return panel;
  }

  private void createEditorInner(@NotNull JPanel panel, @NotNull GridBag g) {
    // The targets are copied into a Vector for the model, so later changes to the helper's list do
    // not show until resetTargets.
    myTargetCombo = new ComboBox<>(new DefaultComboBoxModel<>(new java.util.Vector<>(getTargets())));
    myConfigurationCombo = new ComboBox<>();
    // Fires on every selection change, including those made in code, so the configuration combo
    // follows the target.
    myTargetCombo.addActionListener(e -> onTargetSelected(getSelectedTarget()));
    panel.add(new JLabel(myConfigHelper.getTargetTitle() + ":"), g.nextLine().next());
    panel.add(myTargetCombo, g.next().coverLine());
    panel.add(new JLabel(myConfigHelper.getConfigurationTitle() + ":"), g.nextLine().next());
    panel.add(myConfigurationCombo, g.next().coverLine());
  }

  /** The targets the editor offers. */
  @NotNull
  protected List<TARGET> getTargets() {
    return myConfigHelper.getTargets();
  }

  /** Adds the controls of a kind of configuration below the target and configuration. */
  protected void createAdditionalControls(@NotNull JPanel panel, @NotNull GridBag g) {
  }

  @NotNull
  protected CidrProgramParametersPanel createProgramParametersPanel() {
    return new CidrProgramParametersPanel();
  }

  /** Offers the configurations of the selected target. */
  protected void onTargetSelected(@Nullable TARGET target) {
    // Read before setModel replaces the selection.
    Object selected = myConfigurationCombo.getSelectedItem();
    List<BC> configurations = myConfigHelper.getConfigurations(target);
    myConfigurationCombo.setModel(new DefaultComboBoxModel<>(new java.util.Vector<>(configurations)));
    // The old configuration is kept only if the new target offers an equal one. Otherwise the new
    // model selects its first configuration, or none when the list is empty.
    if (selected != null && configurations.contains(selected)) myConfigurationCombo.setSelectedItem(selected);
  }

  /** Offers the targets again, keeping the selected one when a target of its name is still there. */
  protected void resetTargets() {
    // The lookup runs before setModel, which would drop the current selection.
    TARGET selected = myConfigHelper.findTarget(getSelectedBuildTargetData());
    myTargetCombo.setModel(new DefaultComboBoxModel<>(new java.util.Vector<>(getTargets())));
    myTargetCombo.setSelectedItem(selected);
    // Refreshes the configurations for the target found, also when that target is null.
    onTargetSelected(selected);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  protected TARGET getSelectedTarget() {
    // The cast is unchecked; the combo is filled only from getTargets.
    return (TARGET)myTargetCombo.getSelectedItem();
  }

  /** The data of the selected target, null when none is selected. */
  @Nullable
  protected BuildTargetData getSelectedBuildTargetData() {
    TARGET target = getSelectedTarget();
    return target == null ? null : new BuildTargetData(target);
  }

  @Override
  protected void resetEditorFrom(@NotNull RC runConfiguration) {
    BuildTargetAndConfigurationData data = runConfiguration.getTargetAndConfigurationData();
    // With no stored data, or a target the helper cannot find, nothing is selected.
    TARGET target = data == null ? null : myConfigHelper.findTarget(data.target);
    myTargetCombo.setSelectedItem(target);
    // Fills the configuration list before the stored configuration is selected, so the selection
    // lands in the new model.
    onTargetSelected(target);
    // The configuration is looked up by its stored name within the resolved target.
    myConfigurationCombo.setSelectedItem(data == null ? null : myConfigHelper.findConfiguration(target, data.configurationName));
    myParametersPanel.reset(runConfiguration);
  }

  @Override
  protected void applyEditorTo(@NotNull RC runConfiguration) throws ConfigurationException {
    TARGET target = getSelectedTarget();
    // May be null when the target offers no configurations.
    @SuppressWarnings("unchecked") BC configuration = (BC)myConfigurationCombo.getSelectedItem();
    // Without a target the data is null, even when a configuration is chosen.
    BuildTargetAndConfigurationData data = target == null ? null : new BuildTargetAndConfigurationData(target, configuration);
    // Sets the data only when it differs from what the configuration holds, so an unchanged editor
    // does not set it again.
    if (!Objects.equals(data, runConfiguration.getTargetAndConfigurationData())) runConfiguration.setTargetAndConfigurationData(data);
    // The parameters are applied every time, whether or not the target changed.
    myParametersPanel.applyTo(runConfiguration);
  }
}
