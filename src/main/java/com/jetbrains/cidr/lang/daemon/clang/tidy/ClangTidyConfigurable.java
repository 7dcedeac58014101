/*
 * Settings page for choosing between the built-in clang-tidy and an external binary: a checkbox,
 * plus a path field with a browse button that is enabled only while the checkbox is selected.
 * `createComponent` builds the widgets and starts an asynchronous lookup of the built-in binary's
 * version, which fills a label once it finishes. `isModified`, `reset` and `apply` compare, reload
 * or store the widget values against the shared `ClangTidySettings`, so they depend on
 * `createComponent` having run first. `apply` also restarts code analysis so the new choice takes
 * effect. `disposeUIResources` cancels the version lookup if it is still running.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.ide.util.BrowseFilesListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.settings.CPPLanguageConfigurable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangTidyConfigurable extends CPPLanguageConfigurable {

  /**
   * Fetched once when the page object is created and shared by every read and write on this page.
   */
  private final ClangTidySettings mySettings = ClangTidySettings.getInstance();

  /**
   * Both widgets are created in `createComponent`, and `isModified`, `reset` and `saveSettings`
   * dereference them without null checks.
   */
  private JBCheckBox myCheckBox;
  private JBTextField myTextField;

  /**
   * Tracks the version lookup started by the latest `createComponent` so disposal can cancel it.
   */
  private ProgressIndicator myProgressIndicator;

  @Override
  public @NotNull String getId() {
    return "language.cpp.clang-tidy";
  }

  @Override
  public @Nullable String getHelpTopic() {
    return "settings.clangtidy";
  }

  @Override
  public @Nullable JComponent createComponent() {
    myCheckBox = new JBCheckBox(
      ClangdBundle.message("configurable.clangTidy.use.external.binary.checkbox"),
      mySettings.getUseExternalClangTidy());
    myTextField = new JBTextField(mySettings.getExternalClangTidyPath(), 30);
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory
      .createSingleFileOrExecutableAppDescriptor()
      .withTitle(ClangdBundle.message("configurable.clangTidy.use.external.binary.path"));
    BrowseFilesListener browseFilesListener = new BrowseFilesListener(myTextField, descriptor);
    TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(myTextField, browseFilesListener);
    // Sets the initial enabled state from the stored setting, since the change listener only
    // reacts to later toggles.
    textFieldWithBrowseButton.setEnabled(myCheckBox.isSelected());
    myCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        boolean isSelected = myCheckBox.isSelected();
        textFieldWithBrowseButton.setEnabled(isSelected);
      }
    });

    // Show min supported clang-tidy version
    JBLabel minClangTidySupportedVersionHint = new JBLabel(ClangdBundle.message("configurable.clangTidy.min.supported.clangTidy.version"));
    minClangTidySupportedVersionHint.setForeground(JBColor.GRAY);
    minClangTidySupportedVersionHint.setComponentStyle(UIUtil.ComponentStyle.SMALL);

    // Show builtin clang-tidy version
    JBLabel builtinClangTidyVersion = new JBLabel();
    builtinClangTidyVersion.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    builtinClangTidyVersion.setCopyable(true);
    // Placeholder shown until the asynchronous version check replaces it.
    builtinClangTidyVersion.setText(ClangdBundle.message("configurable.clangTool.version.checking", "Clang-Tidy"));

    ProgressIndicator progressIndicator = new AbstractProgressIndicatorBase();
    myProgressIndicator = progressIndicator;
    // The lookup runs off the UI thread; its result is posted to the Swing event thread with
    // `invokeLater` because the label may only be changed there.
    ClangUtils.getClangToolVersionAsync("Clang-Tidy",
                                                   ClangTidyUtil.getBuiltinClangTidyPath().getPath(),
                                                   progressIndicator)
      .thenAccept((output) -> SwingUtilities.invokeLater(() -> {
        // If the page was disposed and the indicator cancelled, this throws, and the label is left
        // untouched.
        progressIndicator.checkCanceled();
        // Empty or null output, or output that does not match the whole pattern, shows the "unable
        // to check" text; otherwise group 1 of the pattern is inserted as the version.
        Matcher matcher = StringUtil.isNotEmpty(output) ?
                          ClangTidyUtil.CLANG_TIDY_VERSION_PATTERN.matcher(output) : null;
        String versionText = matcher != null && matcher.matches()
                             ? ClangdBundle.message("configurable.clangTool.version", "Clang-Tidy", matcher.group(1))
                             : ClangdBundle.message("configurable.clangTool.version.unable.check", "Clang-Tidy");

        builtinClangTidyVersion.setText(versionText);
      }));


    // Single column, rows 0 to 3. The path field stretches horizontally, and the last row takes
    // all extra vertical space so the controls stay at the top. Rows below the checkbox are
    // indented 10 pixels.
    JPanel panel = new JPanel(new GridBagLayout());
    panel.add(myCheckBox,
              new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                     JBInsets.emptyInsets(), 0, 0));
    panel.add(textFieldWithBrowseButton,
              new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                     JBUI.insetsLeft(10), 0, 0));
    panel.add(minClangTidySupportedVersionHint,
              new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                     JBUI.insetsLeft(10), 0, 0));
    panel.add(builtinClangTidyVersion,
              new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                     JBUI.insets(20, 10), 0, 0));
    return panel;
  }

  @Override
  public void disposeUIResources() {
    // Cancels only a lookup still in progress; the reference is cleared either way.
    if (myProgressIndicator != null && myProgressIndicator.isRunning()) {
      myProgressIndicator.cancel();
    }
    myProgressIndicator = null;
  }

  @Override
  public boolean isModified() {
    // Compares the path text by exact string equality, so adding only whitespace still marks the
    // page as modified.
    return myCheckBox.isSelected() != mySettings.getUseExternalClangTidy()
           || !myTextField.getText().equals(mySettings.getExternalClangTidyPath());
  }

  @Override
  public void apply() throws ConfigurationException {
    // Settings are stored before the restart so the restarted analyzer sees the new binary choice.
    saveSettings();
    OCInspectionUtil.restartCodeAnalyzer();
  }

  @Override
  public void reset() {
    // Reads the stored values inside a read action and copies them back into the widgets,
    // discarding unsaved edits.
    ApplicationManager.getApplication().runReadAction(
      () -> {
        myCheckBox.setSelected(mySettings.getUseExternalClangTidy());
        myTextField.setText(mySettings.getExternalClangTidyPath());
      }
    );
  }

  @Override
  public @Nls String getDisplayName() {
    return ClangdBundle.message("inspection.clangTidy.name");
  }

  private void saveSettings() {
    // Both values are written together inside a single write action.
    ApplicationManager.getApplication().runWriteAction(
      () -> {
        mySettings.setUseExternalClangTidy(myCheckBox.isSelected());
        mySettings.setExternalClangTidyPath(myTextField.getText());
      }
    );
  }
}
