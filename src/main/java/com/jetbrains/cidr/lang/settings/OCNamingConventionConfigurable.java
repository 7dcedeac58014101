/*
 * Builds and backs a code-style settings tab for the OC language where users edit a header guard
 * pattern and a table of naming-convention rules. The constructor builds the whole Swing tree at
 * once, so createComponent only hands back the ready panel. The pattern field and the rules table
 * hold all editable state. isModified, reset and apply move values between them and the
 * OCCodeStyleSettings custom section of a CodeStyleSettings object, and the table reads and writes
 * its own part of that section. Applying also restarts the code analyzer.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.ide.fileTemplates.impl.FileTemplateHighlighter;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNamingConventionConfigurable implements CodeStyleConfigurable {
  /**
   * Shared with the settings provider so its display name matches this tab's title.
   */
  public static final String TAB_NAME = "Naming Convention";

  private JPanel myPanel;

  private JPanel myHeaderGuardPanel;
  private EditorTextField myHeaderGuardEditorTextField;
  private JLabel myHeaderGuardContextHelpLabel;

  private JPanel myNamingConventionTablePanel;

  /**
   * Settings given to the constructor; the no-argument apply writes here, while reset and the
   * one-argument apply act on whichever settings they receive.
   */
  @NotNull
  private final CodeStyleSettings mySettings;
  @NotNull
  private OCNamingConventionRulesTable myNamingConventionRulesTable;

  public OCNamingConventionConfigurable(@NotNull CodeStyleSettings settings) {
    mySettings = settings;
    // Must run in the constructor: createComponent returns myPanel without building anything.
    setupUI();
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getDisplayName() {
    return TAB_NAME;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myPanel;
  }

  @Override
  public boolean isModified() {
    // Reports a change if the header guard text differs from the stored pattern or the rules table
    // says its rows differ from the stored rules. The text comparison is exact, so added
    // whitespace counts as a change.
    final OCCodeStyleSettings ocCustomSettings = mySettings.getCustomSettings(OCCodeStyleSettings.class);
    return !ocCustomSettings.HEADER_GUARD_STYLE_PATTERN.equals(myHeaderGuardEditorTextField.getText()) ||
           myNamingConventionRulesTable.isModified(ocCustomSettings);
  }

  @Override
  public void apply() throws ConfigurationException {
    apply(mySettings);
  }

  @Override
  public void reset(@NotNull CodeStyleSettings settings) {
    final OCCodeStyleSettings ocCustomSettings = settings.getCustomSettings(OCCodeStyleSettings.class);
    myHeaderGuardEditorTextField.setText(ocCustomSettings.HEADER_GUARD_STYLE_PATTERN);
    myNamingConventionRulesTable.reset(ocCustomSettings);
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) throws ConfigurationException {
    final OCCodeStyleSettings ocCustomSettings = settings.getCustomSettings(OCCodeStyleSettings.class);
    ocCustomSettings.HEADER_GUARD_STYLE_PATTERN = myHeaderGuardEditorTextField.getText();
    myNamingConventionRulesTable.apply(ocCustomSettings);
    // Runs only after both the pattern and the rules are stored, so the restarted analyzer sees
    // the complete new settings.
    OCInspectionUtil.restartCodeAnalyzer();
  }

  private void createUIComponents() {
    // The constructor argument is only the initial text; reset replaces it with the stored
    // pattern.
    myHeaderGuardEditorTextField = new HeaderGuardEditorTextField("${PROJECT_NAME}_${FILE_NAME}_${EXT}");
    // Tooltip HTML for the help icon next to the field, listing the variables the pattern may use.
    String contextHelpHTMLlTip =
      "You can use predefined variables such as:<br>" +
      "<b>${PROJECT_NAME}</b>, <b>${PROJECT_REL_PATH}</b>, <b>${FILE_NAME}</b>, <b>${EXT}</b> and <b>${UUID}</b>.<br>" +
      "All the predefined variables from the <i>Editor/File and Code Templates</i> (<i>Files tab</i>)<br>" +
      "are also available (e.g. <b>${USER}</b>, <b>${DATE}</b>, etc.)";
    myHeaderGuardContextHelpLabel = ContextHelpLabel.create(contextHelpHTMLlTip);

    myNamingConventionRulesTable = new OCNamingConventionRulesTable();

    // BorderLayout CENTER lets the table component fill whatever space the grid row gives this
    // panel.
    myNamingConventionTablePanel = new JPanel(new BorderLayout());
    myNamingConventionTablePanel.add(myNamingConventionRulesTable.getComponent(), BorderLayout.CENTER);
  }

  private void setupUI() {
    // Runs first because the adds below use myHeaderGuardEditorTextField,
    // myHeaderGuardContextHelpLabel and myNamingConventionTablePanel, which would otherwise still
    // be null.
    createUIComponents();
    myPanel = new JPanel();
    // Three rows in one column: the header guard row, the rules table, and the hint label at the
    // bottom.
    myPanel.setLayout(new GridLayoutManager(3, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
    myHeaderGuardPanel = new JPanel();
    // One row of three cells: caption, pattern field, help icon.
    myHeaderGuardPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPanel.add(myHeaderGuardPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                        GridConstraints.FILL_BOTH,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("Header Guard Style: ");
    myHeaderGuardPanel
      .add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                       GridConstraints.SIZEPOLICY_FIXED,
                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // Only this cell is marked WANT_GROW horizontally, so extra width goes to the pattern field
    // while the caption and icon keep their size.
    myHeaderGuardPanel
      .add(myHeaderGuardEditorTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                             GridConstraints.FILL_HORIZONTAL,
                                                             GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label2 = myHeaderGuardContextHelpLabel;
    label2.setText("");
    myHeaderGuardPanel.add(label2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_FIXED,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    // The table is the only row allowed to grow and shrink vertically, so it takes the spare
    // height of the tab.
    myPanel.add(myNamingConventionTablePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                  GridConstraints.FILL_BOTH,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    jBLabel1.setHorizontalAlignment(11);
    jBLabel1.setHorizontalTextPosition(11);
    jBLabel1.setText("If there are several rules for one entity type, the last one in the list will be used.");
    myPanel.add(jBLabel1,
                new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /**
   * Returns the same root panel as createComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myPanel;
  }

  /**
   * Pattern editor that swaps in a file-template highlighter so ${...} variables in the pattern
   * are coloured as in file templates.
   */
  private static class HeaderGuardEditorTextField extends EditorTextField {
    HeaderGuardEditorTextField(@NotNull String headerGuardStylePattern) {
      super(headerGuardStylePattern);
    }

    @Override
    protected EditorEx createEditor() {
      final EditorEx ex = super.createEditor();
      // Uses the global colour scheme as it is when the editor is created.
      EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
      LayeredLexerEditorHighlighter highlighter = new LayeredLexerEditorHighlighter(new FileTemplateHighlighter(), colorsScheme);
      ex.setHighlighter(highlighter);
      return ex;
    }
  }
}
