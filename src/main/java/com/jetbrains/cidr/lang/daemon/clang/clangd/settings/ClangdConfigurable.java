/*
 * Builds and runs the clangd settings page for one project: a Swing form whose checkboxes,
 * completion-mode combo box and flags editor mirror fields of the project's ClangdSettings. The
 * constructor lays out every component through setupUI, and createComponent then fills borders,
 * combo items and control states from the settings and starts an asynchronous lookup of the
 * bundled clangd version. isModified compares the controls with the stored values, apply copies
 * them back and re-highlights, and reset copies stored values into the controls. The progress
 * indicator created for the version lookup is shared with disposeUIResources, which cancels it so
 * a late result does not touch the form.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.Tools;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.OCBundle;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.settings.CPPLanguageConfigurable;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page shown under CPPLanguageConfigurable; every widget field below is created by
 * setupUI during construction, so none of them is null once the constructor returns.
 */
public class ClangdConfigurable extends CPPLanguageConfigurable {
  private JBCheckBox myShowErrorsFromClangdJBCheckBox;
  private JBCheckBox myUseClangTidyViaJBCheckBox;
  /**
   * Top-level panel that createComponent hands to the settings dialog; it holds an empty row 0 and
   * the options panel in row 1.
   */
  private JPanel myRootPanel;
  /**
   * Declared as JPanel but always assigned a RawCommandLineEditor by createUIComponents, which is
   * why the code can cast it to TextAccessor to read and write the flags text.
   */
  private JPanel myClangFlagsEditor;
  private JPanel myClangErrorsAndWarningsPanel;
  private JPanel myClangTidyPanel;
  private JPanel myClangNavigationPanel;
  private JPanel myClangdCompletionPanel;
  private JBCheckBox myUseNavigationViaClangdCheckBox;
  /**
   * Item order matters: the index of the selected item is stored as the CompletionType value, so
   * items 0, 1 and 2 must stay in the order added in initializeUI.
   */
  private JComboBox myCompletionType;
  /**
   * Context-help label listing the enabled CLion inspections; it is built once in the constructor,
   * so it shows the profile as it was when the page was created.
   */
  private JBLabel myEnabledCLionInspectionsHint;
  private JPanel myClangdOptionsPanel;
  private JTextPane mySeeTheListOfTextPane;
  private JBLabel myClangdVersionLabel;
  
  /**
   * Assigned before setupUI runs, because setupUI calls createCLionInspectionsHint, which reads
   * the project's inspection profile.
   */
  @NotNull private final Project myProject;
  @NotNull private final ClangdSettings mySettings;
  public static final String ID = "language.cpp.clangd";

  /**
   * Indicator for the current version lookup; initializeUI replaces it each time and
   * disposeUIResources cancels it and clears it.
   */
  private ProgressIndicator myProgressIndicator;
  /**
   * Guards listener registration so that repeated createComponent calls do not attach the
   * hyperlink and change listeners more than once.
   */
  private boolean myListenersInstalled;
  /**
   * Matches the whole clangd version output; group 1 is the version, groups 2 and 3 are the text
   * inside the parentheses split at the last space before " based on LLVM", and group 4 is the
   * LLVM revision. DOTALL lets the groups span line breaks, so a trailing newline in the output
   * still matches.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("clangd version (.*) \\((.*) (.*) based on LLVM (.*) revision\\)", Pattern.DOTALL);
  @NlsSafe private static final String TOOL_NAME = "clangd";

  /**
   * Builds the components first and only then fetches the settings; setupUI does not touch
   * mySettings, so this order is allowed, but any use of mySettings added to setupUI would see
   * null.
   */
  public ClangdConfigurable(@NotNull final Project project) {
    myProject = project;
    setupUI();
    mySettings = ClangdSettings.getInstance(project);
  }

  /**
   * Each call re-reads the settings into the controls and starts a fresh version lookup, so the
   * page reflects current values every time it is opened.
   */
  @Override
  public @Nullable JComponent createComponent() {
    initializeUI();
    return myRootPanel;
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public @Nullable String getHelpTopic() {
    return "settings.clangd";
  }

  /**
   * Reports a change if any one of the five controls differs from its stored value; the combo box
   * is compared by index against the CompletionType value, and the flags by the editor's
   * comma-joined text.
   */
  @Override
  public boolean isModified() {
    return (myShowErrorsFromClangdJBCheckBox.isSelected() != mySettings.isClangdShowErrors() ||
           myUseClangTidyViaJBCheckBox.isSelected() != mySettings.isClangTidyViaClangd() ||
           myUseNavigationViaClangdCheckBox.isSelected() != mySettings.isNavigationViaClangd() ||
           myCompletionType.getSelectedIndex() != mySettings.getCompletionType().getValue() ||
           !Objects.equals(mySettings.getClangFlags(), ((TextAccessor)myClangFlagsEditor).getText()));
  }

  /**
   * Saves first so that re-highlighting runs against the new settings.
   */
  @Override
  public void apply() throws ConfigurationException {
    saveSettings();
    ClangdSettings.rehighlight();
  }
  
  @Override
  public void reset() {
    // Reads all five values while holding the settings' monitor, so other code synchronizing on
    // the same instance cannot change them halfway through.
    synchronized (mySettings) {
      myShowErrorsFromClangdJBCheckBox.setSelected(mySettings.isClangdShowErrors());
      myUseClangTidyViaJBCheckBox.setSelected(mySettings.isClangTidyViaClangd());
      myUseNavigationViaClangdCheckBox.setSelected(mySettings.isNavigationViaClangd());
      myCompletionType.setSelectedIndex(mySettings.getCompletionType().getValue());
      ((TextAccessor)myClangFlagsEditor).setText(mySettings.getClangFlags());
    }
  }

  @Override
  public @Nls String getDisplayName() {
    return OCBundle.message("configurable.ClangdConfigurable.display.name");
  }

  /**
   * Writes the five controls into the settings under the settings' monitor, as one group,
   * mirroring reset.
   */
  private void saveSettings() {
    synchronized (mySettings) {
      mySettings.setClangdShowErrors(myShowErrorsFromClangdJBCheckBox.isSelected());
      mySettings.setClangTidyViaClangd(myUseClangTidyViaJBCheckBox.isSelected());
      mySettings.setNavigationViaClangd(myUseNavigationViaClangdCheckBox.isSelected());
      // Converts the combo index back to a CompletionType; for example, selecting the third item
      // gives index 2, and forValue(2) must return the type whose getValue() is 2 for isModified
      // to report false afterwards.
      mySettings.setCompletionType(ClangdSettings.CompletionType.forValue(myCompletionType.getSelectedIndex()));
      mySettings.setClangFlags(((TextAccessor)myClangFlagsEditor).getText());
    }
  }
  
  /**
   * Fills the form from the settings and wires the dynamic parts; called from createComponent, so
   * it may run more than once on the same components.
   */
  private void initializeUI() {
    myClangErrorsAndWarningsPanel.setBorder(
      IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.errors.border.title"), false));
    myClangTidyPanel.setBorder(
      IdeBorderFactory
        .createTitledBorder(ClangdBundle.message("language.cpp.clangd.clang.tidy.inspections.border.title"), false));
    myClangNavigationPanel.setBorder(
      IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.navigation.border.title"), false));
    myClangdCompletionPanel.setBorder(
      IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.completion.border.title"), false));

    // Clearing first keeps the combo at exactly three items when the page is opened again.
    myCompletionType.removeAllItems();
    myCompletionType.addItem(ClangdBundle.message("language.cpp.clangd.builtin.completion"));
    myCompletionType.addItem(ClangdBundle.message("language.cpp.clangd.builtin.and.clangd.completion"));
    myCompletionType.addItem(ClangdBundle.message("language.cpp.clangd.only.clangd.completion"));

    ((TextAccessor)myClangFlagsEditor).setText(mySettings.getClangFlags());
    myShowErrorsFromClangdJBCheckBox.setSelected(mySettings.isClangdShowErrors());
    // The pane's background and the HTML body color both copy the checkbox background so the link
    // text sits on the same color as the surrounding panel.
    mySeeTheListOfTextPane.setBackground(myShowErrorsFromClangdJBCheckBox.getBackground());
    Messages.configureMessagePaneUi(mySeeTheListOfTextPane,
                                    "<html><body bgcolor=" + ColorUtil.toHtmlColor(myShowErrorsFromClangdJBCheckBox.getBackground()) + ">" + ClangdBundle
                                      .message(
                                        "clangd.configurable.link.to.diagnostics") + "</body></html>",
                                    null);
    // Activated links open their href, taken from getDescription, in the system browser; hover and
    // exit events are ignored.
    if (!myListenersInstalled) {
      mySeeTheListOfTextPane.addHyperlinkListener(e -> {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          BrowserUtil.browse(e.getDescription());
        }
      });
    }
    myUseClangTidyViaJBCheckBox.setSelected(mySettings.isClangTidyViaClangd());
    myUseNavigationViaClangdCheckBox.setSelected(mySettings.isNavigationViaClangd());
    myCompletionType.setSelectedIndex(mySettings.getCompletionType().getValue());

    // The flags editor and all its children are enabled only while errors from clangd are shown.
    Runnable onShowErrorsStateChanged =
      () -> UIUtil.setEnabled(myClangFlagsEditor, myShowErrorsFromClangdJBCheckBox.isSelected(), true);

    // Each toggle of the checkbox updates the flags editor state and re-highlights open files; the
    // flag set here also covers the hyperlink listener registered above.
    if (!myListenersInstalled) {
      myShowErrorsFromClangdJBCheckBox.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          onShowErrorsStateChanged.run();
          ClangdSettings.rehighlight();
        }
      });
      myListenersInstalled = true;
    }

    // The whole options panel follows the clangd-enabled setting; after enabling it recursively,
    // the flags editor would be on even with errors unchecked, so the show-errors rule is applied
    // again to switch it back off.
    Runnable onClangdEnableStateChanged = () -> {
      boolean enableOptions = mySettings.isClangdEnabled();

      // Sends the enabled state to listeners on the UI topic through the project message bus,
      // synchronously, before the panel state changes.
      myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC_UI).onClangdOnChanged(enableOptions);

      UIUtil.setEnabled(myClangdOptionsPanel, enableOptions, true);

      if (enableOptions) {
        onShowErrorsStateChanged.run();
      }
    };

    // Run once now; it is not attached to any listener here, so it reflects the setting as read at
    // this moment.
    onClangdEnableStateChanged.run();

    myClangdVersionLabel.setCopyable(true);
    myClangdVersionLabel.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    myClangdVersionLabel.setText(OCInspectionsBundle.message("configurable.clangTool.version.checking", TOOL_NAME));
    // A new indicator per lookup; the local copy below is what the callback checks, because
    // disposeUIResources may null the field before the callback runs.
    myProgressIndicator = new AbstractProgressIndicatorBase();
    ProgressIndicator indicator = myProgressIndicator;
    String toolPath = ClangUtils.getBuiltinClangToolPath(TOOL_NAME).getPath();
    // The lookup completes off the UI thread, so the label update is posted back to the Swing
    // event thread with invokeLater.
    ClangUtils.getClangToolVersionAsync(TOOL_NAME, toolPath, indicator)
      .thenAccept(output -> SwingUtilities.invokeLater(() -> {
        // A cancelled indicator means the page was disposed, so the result is dropped and the
        // label is left alone.
        if (indicator.isCanceled()) return;
        // Null or empty output yields a null matcher, which getPrettyVersionAndRevisionText turns
        // into the unable-to-check message.
        Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
        myClangdVersionLabel.setText(getPrettyVersionAndRevisionText(matcher));
      }));
  }

  /**
   * Formats the matched version output as HTML lines: the version, then for internal or EAP builds
   * the value of group 3, then the LLVM revision; any non-matching or missing output gives the
   * single-line unable-to-check text.
   */
  private static @NlsContexts.Label String getPrettyVersionAndRevisionText(@Nullable Matcher matcher) {
    // matches() requires the entire output to fit VERSION_PATTERN, not just a part of it, so extra
    // text outside the pattern falls through to the else branch.
    if (matcher != null && matcher.matches()) {
      Application application = ApplicationManager.getApplication();
      HtmlBuilder html = new HtmlBuilder();
      html.append(OCInspectionsBundle.message("configurable.clangTool.version", TOOL_NAME, matcher.group(1))).br();
      // The extra revision line from group 3 is shown only in internal or EAP applications.
      if (application.isInternal() || application.isEAP()) {
        html.append(OCInspectionsBundle.message("configurable.clangTool.revision.internal", matcher.group(3))).br();
      }
      html.append(OCInspectionsBundle.message("configurable.clangTool.revision", matcher.group(4)));
      return html.wrapWithHtmlBody().toString();
    }
    else {
      return OCInspectionsBundle.message("configurable.clangTool.version.unable.check", TOOL_NAME);
    }
  }

  /**
   * Creates the two components that need custom construction, before setupUI builds the rest of
   * the layout around them.
   */
  private void createUIComponents() {
    // Flags are stored as one comma-separated string; the editor splits it at commas into separate
    // entries and joins them back with commas, so an entry that itself contains a comma is split
    // on the round trip.
    myClangFlagsEditor = new RawCommandLineEditor(s -> StringUtil.split(s, ","), l -> StringUtil.join(l, ","));
    myEnabledCLionInspectionsHint = createCLionInspectionsHint();
  }

  @Override
  public void disposeUIResources() {
    // Only a running lookup is cancelled; once cancelled, the pending callback sees isCanceled and
    // skips the label update.
    if (myProgressIndicator != null && myProgressIndicator.isRunning()) {
      myProgressIndicator.cancel();
      myProgressIndicator = null;
    }
  }

  /**
   * Takes the project's current inspection profile, keeps the enabled tools whose inspection is
   * OurClangTidyInspection or MisraInspection, and puts their display names, sorted
   * alphabetically, into the help text one per line. With no such tool enabled the joined list is
   * an empty string.
   */
  private JBLabel createCLionInspectionsHint() {
    String currentProfile = ((InspectionManagerBase)InspectionManager.getInstance(myProject)).getCurrentProfile();
    final ProjectInspectionProfileManager profileManager = ProjectInspectionProfileManager.getInstance(myProject);
    final InspectionProfileImpl profile = profileManager.getProfile(currentProfile);

    // getAllEnabledInspectionTools yields Tools entries; getTool turns each into its wrapper,
    // whose inner inspection decides whether it is kept.
    final List<String> inspections = profile.getAllEnabledInspectionTools(myProject).stream()
      .map(Tools::getTool)
      .filter(t -> t.getTool() instanceof OurClangTidyInspection || t.getTool() instanceof MisraInspection)
      .map(InspectionToolWrapper::getDisplayName)
      .sorted()
      .collect(Collectors.toList());

    // The names are joined with HTML line breaks, so the bundle message is expected to render as
    // HTML in the help popup.
    String inspectionsToEnable = StringUtil.join(inspections, "<br/>");
    return ContextHelpLabel.create(ClangdBundle.message("language.cpp.clangd.will.enable.clion.inspections", inspectionsToEnable));
  }

  /**
   * Creates every form component and nests them in grid layouts; the options panel rows are, top
   * to bottom, errors and flags, clang-tidy, navigation, completion, a horizontal spacer, the
   * version label, a spacer panel and a trailing vertical spacer.
   */
  private void setupUI() {
    // Must come first, because the flags editor and the inspections hint it creates are added to
    // panels further down.
    createUIComponents();
    myRootPanel = new JPanel();
    // Two rows, one column, no insets; the -1 gaps leave the spacing to the layout manager's
    // default.
    myRootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel = new JPanel();
    // Eight rows; the indices in the GridConstraints added below fill rows 0 to 7 in the order
    // listed for this method.
    myClangdOptionsPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
    myRootPanel.add(myClangdOptionsPanel,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2));
    myClangErrorsAndWarningsPanel = new JPanel();
    myClangErrorsAndWarningsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangErrorsAndWarningsPanel,
                             new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer1 = new Spacer();
    myClangErrorsAndWarningsPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                                   null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangErrorsAndWarningsPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(14, 25), null));
    // The flags editor spans both columns of row 1, beneath the checkbox and link row, and has a
    // fixed vertical size.
    panel1.add(myClangFlagsEditor, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myShowErrorsFromClangdJBCheckBox = new JBCheckBox();
    myShowErrorsFromClangdJBCheckBox.setHorizontalTextPosition(11);
    myShowErrorsFromClangdJBCheckBox.setMargin(new Insets(0, 10, 0, 0));
    // Labels come from the ClangdBundle resource; an ampersand in the text marks the mnemonic,
    // which the helper at the end of the file strips out and applies.
    this.$$$loadButtonText$$$(myShowErrorsFromClangdJBCheckBox,
                              DynamicBundle.getBundle("messages/ClangdBundle", ClangdConfigurable.class).getString("language.cpp.clangd.show.errors.warnings"));
    myShowErrorsFromClangdJBCheckBox.setSelected(false);
    panel2.add(myShowErrorsFromClangdJBCheckBox,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                   GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(230, 25), null));
    mySeeTheListOfTextPane = new JTextPane();
    mySeeTheListOfTextPane.setContentType("text/plain");
    mySeeTheListOfTextPane.setEditable(false);
    mySeeTheListOfTextPane.setEnabled(true);
    mySeeTheListOfTextPane.setMargin(new Insets(0, 0, 0, 0));
    mySeeTheListOfTextPane.setText("text");
    panel2.add(mySeeTheListOfTextPane, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myClangTidyPanel = new JPanel();
    myClangTidyPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangTidyPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myUseClangTidyViaJBCheckBox = new JBCheckBox();
    myUseClangTidyViaJBCheckBox.setMargin(new Insets(4, 10, 4, 4));
    this.$$$loadButtonText$$$(myUseClangTidyViaJBCheckBox, DynamicBundle.getBundle("messages/ClangdBundle", ClangdConfigurable.class).getString("language.cpp.clangd.use.clang.tidy"));
    myClangTidyPanel.add(myUseClangTidyViaJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    myClangTidyPanel.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final Spacer spacer4 = new Spacer();
    myClangTidyPanel.add(spacer4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // Empty text leaves only the help icon that ContextHelpLabel draws next to the clang-tidy
    // checkbox.
    myEnabledCLionInspectionsHint.setText("");
    myClangTidyPanel.add(myEnabledCLionInspectionsHint,
                         new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myClangNavigationPanel = new JPanel();
    myClangNavigationPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangNavigationPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myUseNavigationViaClangdCheckBox = new JBCheckBox();
    this.$$$loadButtonText$$$(myUseNavigationViaClangdCheckBox,
                              DynamicBundle.getBundle("messages/ClangdBundle", ClangdConfigurable.class).getString("language.cpp.clangd.use.navigation"));
    myClangNavigationPanel.add(myUseNavigationViaClangdCheckBox,
                               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer5 = new Spacer();
    myClangNavigationPanel.add(spacer5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final Spacer spacer6 = new Spacer();
    myClangNavigationPanel.add(spacer6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer spacer7 = new Spacer();
    // Row 7 takes up leftover vertical space so the sections stay packed at the top.
    myClangdOptionsPanel.add(spacer7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final Spacer spacer8 = new Spacer();
    myClangdOptionsPanel.add(spacer8, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myClangdCompletionPanel = new JPanel();
    myClangdCompletionPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangdCompletionPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer9 = new Spacer();
    myClangdCompletionPanel.add(spacer9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    myCompletionType = new JComboBox();
    myClangdCompletionPanel.add(myCompletionType,
                                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer10 = new Spacer();
    myClangdCompletionPanel.add(spacer10, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(panel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer11 = new Spacer();
    panel3.add(spacer11, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // Filled asynchronously by initializeUI: first a checking message, then the formatted version
    // once the lookup completes.
    myClangdVersionLabel = new JBLabel();
    myClangdOptionsPanel.add(myClangdVersionLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                       GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    // Row 0 of the root holds an empty panel with size policy 1 in both directions, above the
    // options panel.
    myRootPanel.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 1, 1, null, null, null));
  }

  /** @noinspection ALL */
  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  /** @noinspection ALL */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Copies the text without mnemonic markers: an ampersand is dropped and the next character
    // kept, and the first such character that is not another ampersand becomes the mnemonic at its
    // position in the result. For example, "&Use && clangd" gives the text "Use & clangd" with
    // mnemonic U at index 0.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // The loop index is advanced inside the body to skip an ampersand, so each marker consumes two
    // input characters.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // An ampersand at the very end has nothing after it, so it is dropped and copying stops.
        if (i == text.length()) break;
        // A doubled ampersand keeps one literal ampersand and never becomes the mnemonic; only the
        // first single marker counts and later ones just have their ampersand removed.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
