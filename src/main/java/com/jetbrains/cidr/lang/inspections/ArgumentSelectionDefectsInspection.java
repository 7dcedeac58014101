/*
 * Configures a clang-tidy based inspection that has a fixed check name and one boolean option for
 * short parameter names, which defaults to true. The options panel builds a checkbox from the
 * current flag. Toggling the checkbox updates the field and writes the flag as a "1"/"0" check
 * option under a key derived from the check name.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.lang.OCInspectionsBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArgumentSelectionDefectsInspection extends OurClangTidyInspection {

  public static final String CHECK_NAME = "clion-argument-selection-defects";

  /**
   * The key is the check name followed by ".ShortParametersNames", so the option is scoped to this
   * check.
   */
  public static final String SHORT_PARAMETERS_NAMES_OPTION = CHECK_NAME + ".ShortParametersNames";

  /**
   * Seeds the checkbox state each time the options panel is built; the default allows short names.
   */
  public boolean myAllowShortParametersNames = true;

  @Override
  public String getCheckName() {
    return CHECK_NAME;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    @Nls String name = OCInspectionsBundle.message("inspection.argument.selection.defects.display.name");
    return name;
  }

  @Nls
  @Nullable
  @Override
  public String getQuickFixMessage() {
    return OCInspectionsBundle.message("inspection.argument.selection.defects.quick.fix");
  }

  @Override
  public JComponent createOptionsPanel() {
    final GridBag grid = new GridBag().setDefaultAnchor(GridBagConstraints.NORTHWEST).setDefaultFill(GridBagConstraints.HORIZONTAL).setDefaultWeightX(1.0);
    final JPanel panel = new JPanel(new GridBagLayout());
    // The checkbox row gets no vertical weight and the spacer below takes all of it, so extra
    // height goes to the spacer and the checkbox stays pinned at the top-left.
    panel.add(createShortParametersNamesCheckbox(), grid.nextLine().weighty(0));
    panel.add(new Spacer(), grid.nextLine().weighty(1));
    return panel;
  }

  @NotNull
  public JComponent createShortParametersNamesCheckbox() {
    final JBCheckBox checkBox = new JBCheckBox(OCInspectionsBundle.message("inspection.argument.selection.defects.checkbox"), myAllowShortParametersNames);
    checkBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(final ChangeEvent e) {
        myAllowShortParametersNames = checkBox.isSelected();
        // The boolean is encoded as an integer string, for example an unchecked box stores "0"
        // under SHORT_PARAMETERS_NAMES_OPTION, and every toggle writes to that same key.
        addOrReplaceCheckOption(SHORT_PARAMETERS_NAMES_OPTION, Integer.toString(myAllowShortParametersNames ? 1 : 0));
      }
    });
    return checkBox;
  }

  public boolean isAllowShortParametersNames() {
    return myAllowShortParametersNames;
  }

  /**
   * Only assigns the field; the check option string is written by the checkbox listener.
   */
  public void setAllowShortParametersNames(final boolean allowShortParametersNames) {
    myAllowShortParametersNames = allowShortParametersNames;
  }
}
