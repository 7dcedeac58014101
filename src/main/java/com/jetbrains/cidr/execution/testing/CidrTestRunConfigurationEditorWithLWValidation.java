package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.GridBag;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.CidrRunConfigurationSettingsEditor;
import com.jetbrains.cidr.lang.ui.OCFieldAdapter;
import com.jetbrains.cidr.lang.ui.OCTextFieldWithSymbolAutoCompletion;

import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the test run configuration editors that check the suite and test while they are typed
 * (lightweight validation); with it on, the run configuration data leaves that check to the editor.
 * Below the target it shows the suite field, completed from the suites of the project, and the
 * tests of the typed suite.
 */
public abstract class CidrTestRunConfigurationEditorWithLWValidation<T, BC extends CidrBuildConfiguration,
  TARGET extends CidrBuildTarget<BC>, CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
  BCH extends CidrBuildConfigurationHelper<BC, TARGET>> extends CidrRunConfigurationSettingsEditor<BC, TARGET, CONFIGURATION, BCH> {
  private OCTextFieldWithSymbolAutoCompletion<T> mySuiteField;
  private ComboBox<String> myTestCombo;

  protected CidrTestRunConfigurationEditorWithLWValidation(@NotNull Project project, @NotNull BCH configHelper) {
    super(project, configHelper);
  }

  public static boolean isLWValidationOn(@NotNull Project project) {
    return Registry.is("cidr.test.lw.validation", false);
  }

  protected abstract OCTextFieldWithSymbolAutoCompletion<T> createSuiteField();

  @NotNull
  protected abstract OCFieldAdapter<T> createSuiteAdapter();

  /**
   * The strings the consumer takes from the test objects of the project.
   */
  @NotNull
  protected abstract Set<String> collectStringsFromProject(@NotNull Project project,
                                                           @Nullable Consumer<Pair<CidrTestScopeElement, Set<String>>> consumer);

  /**
   * The tests of the suite in the suite field.
   */
  @NotNull
  protected abstract Set<String> collectSuiteTests();

  protected abstract String getSuitesTipMessage();

  protected String getSuitePlaceholder() {
    return CidrExecutionBundle.message("test.allTestSuites");
  }

  protected String getTestFieldLabelName() {
    return CidrExecutionBundle.message("test.configuration.test");
  }

  protected String getSuiteFieldLabelName() {
    return CidrExecutionBundle.message("test.configuration.suite");
  }

  protected String getAllTestsMessage() {
    return CidrExecutionBundle.message("test.allTestsInSuite");
  }

  /**
   * While the tests are still being collected, the suite is not checked.
   */
  protected boolean isChecking() {
    return false;
  }

  /**
   * Whether a test can be chosen with no suite typed.
   */
  protected boolean hasOutOfSuiteTests() {
    return false;
  }

  /**
   * Whether the suite field names a suite of the project; an empty field is valid.
   */
  public boolean isValidSuiteName() {
    String suite = getTestSuiteText();
    return suite == null || collectStringsFromProject(myProject, p -> p.second.add(StringUtil.notNullize(p.first.getSuiteName())))
      .contains(suite);
  }

  @Nullable
  protected String getTestSuiteText() {
    return mySuiteField == null ? null : StringUtil.nullize(mySuiteField.getText().trim());
  }

  @Override
  protected void createAdditionalControls(@NotNull JPanel panel, @NotNull GridBag g) {
    mySuiteField = createSuiteField();
    mySuiteField.setPlaceholder(getSuitePlaceholder());
    mySuiteField.setToolTipText(getSuitesTipMessage());
    myTestCombo = new ComboBox<>();
    myTestCombo.setEditable(true);
    myTestCombo.setToolTipText(getAllTestsMessage());
    panel.add(new JLabel(getSuiteFieldLabelName()), g.nextLine().next());
    panel.add(mySuiteField, g.next().coverLine());
    panel.add(new JLabel(getTestFieldLabelName()), g.nextLine().next());
    panel.add(myTestCombo, g.next().coverLine());
  }

  /**
   * Offers the tests of the typed suite; the empty entry runs all tests of the suite.
   */
  protected void updateTests() {
    Vector<String> tests = new Vector<>();
    tests.add("");
    boolean enabled = hasOutOfSuiteTests() || getTestSuiteText() != null;
    if (enabled) tests.addAll(collectSuiteTests());
    myTestCombo.setModel(new DefaultComboBoxModel<>(tests));
    myTestCombo.setEnabled(enabled);
  }

  @Nullable
  private static CidrTestRunConfigurationData<?> getTestData(@NotNull CidrRunConfiguration<?, ?> configuration) {
    return configuration instanceof CidrTestRunConfiguration ? ((CidrTestRunConfiguration)configuration).getTestData() : null;
  }

  @Override
  protected void resetEditorFrom(@NotNull CONFIGURATION configuration) {
    super.resetEditorFrom(configuration);
    CidrTestRunConfigurationData<?> data = getTestData(configuration);
    mySuiteField.setText(data == null ? "" : StringUtil.notNullize(data.getTestSuite()));
    updateTests();
    myTestCombo.setSelectedItem(data == null ? "" : StringUtil.notNullize(data.getTestName()));
  }

  @Override
  protected void applyEditorTo(@NotNull CONFIGURATION configuration) throws ConfigurationException {
    super.applyEditorTo(configuration);
    if (isLWValidationOn(myProject) && !isChecking() && !isValidSuiteName()) {
      throw new ConfigurationException(CidrExecutionBundle.message("test.suiteNotFound", getTestSuiteText()));
    }
    CidrTestRunConfigurationData<?> data = getTestData(configuration);
    if (data == null) return;
    String suite = getTestSuiteText();
    if (suite != null) data.setTestMode(CidrTestRunConfigurationData.Mode.SUITE_TEST);
    data.setTestSuite(suite);
    Object test = myTestCombo.getSelectedItem();
    data.setTestName(test == null ? null : test.toString().trim());
  }
}
