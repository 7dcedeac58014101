/*
 * Configures the clang-tidy-based check for suspicious argument selection and exposes one boolean
 * option through a settings checkbox. Toggling the checkbox updates the field and writes the value
 * as "1" or "0" under the check's ShortParametersNames key. That value goes into the check-option
 * list kept by the base class, so the list matches the field after any change made from the UI.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;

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
  public static final String SHORT_PARAMETERS_NAMES_OPTION = CHECK_NAME + ".ShortParametersNames";

  public boolean myAllowShortParametersNames = true;

  @Override
  public String getCheckName() {
    return CHECK_NAME;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return ClangdBundle.message("inspection.argument.selection.defects.display.name");
  }

  @Nls
  @Nullable
  @Override
  public String getQuickFixMessage() {
    return ClangdBundle.message("inspection.argument.selection.defects.quick.fix");
  }

  @Override
  public JComponent createOptionsPanel() {
    // The checkbox sits on the first row, anchored top-left and stretched horizontally. The spacer
    // on the next row takes all extra vertical space (weighty 1), so the checkbox stays at the
    // top.
    GridBag bag = new GridBag().setDefaultAnchor(GridBagConstraints.NORTHWEST).setDefaultFill(GridBagConstraints.HORIZONTAL).setDefaultWeightX(1.0);
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(createShortParametersNamesCheckbox(), bag.nextLine().weighty(0));
    panel.add(new Spacer(), bag.nextLine().weighty(1));
    return panel;
  }

  @NotNull
  public JComponent createShortParametersNamesCheckbox() {
    JBCheckBox checkBox = new JBCheckBox(ClangdBundle.message("inspection.argument.selection.defects.checkbox"), myAllowShortParametersNames);
    checkBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        myAllowShortParametersNames = checkBox.isSelected();
        // Replaces the first existing option with this key and then appends the new value, e.g.
        // unchecking the box stores "0".
        addOrReplaceCheckOption(SHORT_PARAMETERS_NAMES_OPTION, Integer.toString(myAllowShortParametersNames ? 1 : 0));
      }
    });
    return checkBox;
  }

  public boolean isAllowShortParametersNames() {
    return myAllowShortParametersNames;
  }

  public void setAllowShortParametersNames(boolean allowShortParametersNames) {
    myAllowShortParametersNames = allowShortParametersNames;
  }
}
