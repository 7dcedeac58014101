/*
 * Provides helpers for run-configuration editor combo boxes: a factory for a combo subclass that
 * can fire its selection-change event on demand, a list renderer that prints build targets and
 * build configurations, and a routine that selects a value and first appends it if the combo lacks
 * it.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.util.Comparing;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.ui.ActionItemsComboBox;
import com.jetbrains.cidr.ui.BaseListRenderer;
import com.jetbrains.cidr.ui.BuildConfigurationPrinter;
import com.jetbrains.cidr.ui.BuildTargetPrinter;
import com.jetbrains.cidr.ui.ComboBoxModelKt;
import com.jetbrains.cidr.ui.ItemPrinter;
import com.jetbrains.cidr.ui.ItemState;

import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrRunConfigurationEditorUtil {
  @NotNull
  public static CidrRunConfigurationEditorUtil.ComboBox createCombo() {
    return new CidrRunConfigurationEditorUtil.ComboBox();
  }

  @NotNull
  public static CidrRunConfigurationEditorUtil.RunConfigurationsRenderer getTargetsRenderer(@NotNull CidrBuildConfigurationHelper helper) {
    // The flag passed on comes from the helper and is handed to the target printer the renderer
    // builds.
    return new CidrRunConfigurationEditorUtil.RunConfigurationsRenderer(helper.hasTargetsInSeveralProjects());
  }

  /**
   * The item is first converted with the invalid-item value, so both the search and the selection
   * use the converted object rather than the raw argument.
   */
  public static void setSelectedItem(@NotNull JComboBox combo, @Nullable Object item, @Nullable Object invalidItemValue) {
    item = ComboBoxModelKt.createMaybeInvalidItem(item, invalidItemValue);
    boolean exists = false;

    // This is a linear scan with null-safe equality. If the combo already holds an equal entry, no
    // duplicate is added.
    for(int i = 0; i < combo.getItemCount(); ++i) {
      if (Comparing.equal(item, combo.getItemAt(i))) {
        exists = true;
        break;
      }
    }

    // A missing item is appended at the end so that setSelectedItem below finds it in the model.
    if (!exists) {
      combo.addItem(item);
    }

    combo.setSelectedItem(item);
  }

  public static class ComboBox extends ActionItemsComboBox<String> {
    /**
     * Exposes the protected JComboBox notification so callers can make listeners react without
     * changing the selection.
     */
    public void fireSelectedItemChanged() {
      this.selectedItemChanged();
    }
  }

  public static class RunConfigurationsRenderer extends BaseListRenderer {
    public RunConfigurationsRenderer(boolean hasTargetsInSeveralProjects, @NotNull ItemPrinter... itemPrinters) {
      // Caller-supplied printers are merged through arrayOf with a target printer and a
      // configuration printer.
      super(arrayOf(itemPrinters, new ItemPrinter[]{new BuildTargetPrinter(hasTargetsInSeveralProjects), new BuildConfigurationPrinter()}));
    }

    @Override
    public void appendError(@Nullable Object value, @NotNull ItemState state) {
      super.appendError(value, state);
      // Here isChecking is always false, so this class shows the parameter-not-found text. A
      // subclass that overrides isChecking to return true gets the checking text instead.
      String message = this.isChecking() ? CidrBundle.message("test.configuration.checking") : CidrBundle.message("build.configuration.dialog.item.parameterNotFound");
      this.appendGrayed(" (" + message + ")", state);
    }

    protected boolean isChecking() {
      return false;
    }
  }
}
