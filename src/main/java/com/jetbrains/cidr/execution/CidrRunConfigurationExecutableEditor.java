/*
 * Edits which executable a run configuration starts, through one editable combo box that lists run
 * targets and also takes a typed or browsed file path. onTargetSelected rebuilds the list from the
 * helper's run targets. resetEditorFrom loads the configuration's ExecutableData into the combo,
 * and applyEditorTo writes the selection back as target data, a trimmed path or null. Each change
 * of the combo's selection is published on the project's message bus under
 * ExecutableListener.TOPIC. createAdditionalControls places the label and the combo on a new row
 * of a panel the caller owns.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.util.messages.Topic;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.CidrExecutionBundle;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The executable a run configuration runs: the product of a run target, or a file typed in.
 */
public class CidrRunConfigurationExecutableEditor<BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>,
  RC extends CidrRunConfiguration<BC, TARGET>, BCH extends CidrBuildConfigurationHelper<BC, TARGET>> {

  /** Told the name of the executable each time another one is chosen. */
  public interface ExecutableListener {
    /**
     * Listeners get the name through the project message bus's sync publisher, so they run on the
     * thread that changed the combo.
     */
    Topic<ExecutableListener> TOPIC = new Topic<>("executable changed", ExecutableListener.class);

    void executableChanged(@Nullable String executableName);
  }

  @NotNull private final Project myProject;
  @NotNull private final BCH myConfigHelper;
  private final boolean myShowProjectNames;
  /**
   * Typed as Object because an entry is a TargetItem for a run target or a plain String for a
   * typed or browsed path.
   */
  @NotNull private final ComboBox<Object> myExecutableCombo = new ComboBox<>();
  @NotNull private final ComboboxWithBrowseButton myComboboxWithBrowseButton = new ComboboxWithBrowseButton(myExecutableCombo);

  @SuppressWarnings("unchecked")
  public CidrRunConfigurationExecutableEditor(@NotNull Project project, @NotNull BCH configHelper, boolean showProjectNames) {
    myProject = project;
    myConfigHelper = configHelper;
    myShowProjectNames = showProjectNames;
    // Editable so a path can be typed; the typed text becomes the selected item as a String, not a
    // TargetItem.
    myExecutableCombo.setEditable(true);
    // The chosen file's path replaces the whole text of the combo's editor.
    myComboboxWithBrowseButton.addBrowseFolderListener(null, null, project, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(),
                                                       (TextComponentAccessor)TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT);
    // The listener also fires on selections made in code, such as in resetEditorFrom and
    // onTargetSelected, so listeners hear those too. A null selection publishes null.
    myExecutableCombo.addActionListener(e -> {
      Object selected = myExecutableCombo.getSelectedItem();
      myProject.getMessageBus().syncPublisher(ExecutableListener.TOPIC).executableChanged(selected == null ? null : selected.toString());
    });
  }

  public void createAdditionalControls(@NotNull JPanel panel, @NotNull GridBag g) {
    // The label opens a new row, and the combo then covers the rest of that row.
    panel.add(new JLabel(CidrExecutionBundle.message("run.configuration.executable") + ":"), g.nextLine().next());
    panel.add(myComboboxWithBrowseButton, g.next().coverLine());
  }

  /** The executable combo box with its browse button, which picks an executable file. */
  public @NotNull ComboboxWithBrowseButton getComboboxWithBrowseButton() {
    return myComboboxWithBrowseButton;
  }

  /** Offers the run targets, the selected target first. */
  public void onTargetSelected(@Nullable CidrBuildTarget<?> target) {
    // Read before setModel, which replaces the selection along with the items.
    Object selected = myExecutableCombo.getSelectedItem();
    List<Object> items = new ArrayList<>();
    // The selected target goes first only when it is executable. The loop's contains check uses
    // TargetItem.equals on the target data, so that target is not listed twice. Example: with A
    // selected and run targets [B, A], the list is [A, B].
    if (target != null && target.isExecutable()) items.add(new TargetItem(new BuildTargetData(target), myShowProjectNames));
    for (TARGET each : myConfigHelper.getRunTargets()) {
      TargetItem item = new TargetItem(new BuildTargetData(each), myShowProjectNames);
      if (!items.contains(item)) items.add(item);
    }
    myExecutableCombo.setModel(new DefaultComboBoxModel<>(items.toArray()));
    // A previous selection is kept even when it is a typed path that is not in the list. Without
    // one, the first item is selected, or nothing when the list is empty.
    myExecutableCombo.setSelectedItem(selected != null ? selected : items.isEmpty() ? null : items.get(0));
  }

  public void resetEditorFrom(@NotNull RC runConfiguration) {
    // A configuration that is not a CidrExecutableDataHolder counts as having no executable, so
    // the combo is cleared.
    ExecutableData data = runConfiguration instanceof CidrExecutableDataHolder holder ? holder.getExecutableData() : null;
    // A new TargetItem equals a listed item with the same target data, so the matching entry is
    // selected. A path is selected as a String.
    if (data == null) myExecutableCombo.setSelectedItem(null);
    else if (data.target != null) myExecutableCombo.setSelectedItem(new TargetItem(data.target, myShowProjectNames));
    else myExecutableCombo.setSelectedItem(data.path);
  }

  public void applyEditorTo(@NotNull RC runConfiguration) {
    // A configuration that cannot hold executable data is left untouched.
    if (!(runConfiguration instanceof CidrExecutableDataHolder holder)) return;
    Object selected = myExecutableCombo.getSelectedItem();
    // Blank text stores null. Other text is stored trimmed, so " /bin/app " becomes "/bin/app".
    if (selected instanceof TargetItem item) holder.setExecutableData(new ExecutableData(item.myData));
    else if (selected != null && !selected.toString().isBlank()) holder.setExecutableData(new ExecutableData(selected.toString().trim()));
    else holder.setExecutableData(null);
  }

  /**
   * A combo entry for a target. Equality and hash use only the target data, so two items for one
   * target match whatever their display flag.
   */
  private static final class TargetItem {
    @NotNull private final BuildTargetData myData;
    private final boolean myShowProjectNames;

    private TargetItem(@NotNull BuildTargetData data, boolean showProjectNames) {
      myData = data;
      myShowProjectNames = showProjectNames;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TargetItem item && myData.equals(item.myData);
    }

    @Override
    public int hashCode() {
      return myData.hashCode();
    }

    @Override
    public String toString() {
      // Shows the display string when project names are on, otherwise just the target name.
      return myShowProjectNames ? myData.getDisplayString() : myData.targetName;
    }
  }
}
