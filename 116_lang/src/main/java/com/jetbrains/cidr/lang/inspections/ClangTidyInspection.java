/*
 * Runs clang-tidy as an inspection and keeps its settings: a comma-separated check specification
 * and a flag that lets clang-tidy files found on a file's path take precedence over the IDE's
 * list. The options panel builds Swing widgets whose listeners write straight into this instance's
 * fields, so every edit takes effect at once, with no separate apply step. Batch runs go through
 * the three-argument checkFile, which wraps a new ClangTidyAnnotator around this instance so it
 * reads the current settings. The enable and disable methods rewrite the specification through
 * CommonClangTidyUtil, and the default specification is "-*" followed by a sorted list of check
 * names.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ExternalAnnotatorInspectionVisitor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ex.ExternalAnnotatorBatchInspection;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.CidrLangUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyConfigurable;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidySettings;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.daemon.clang.tidy.InspectionChecksDialog;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inspection state lives in the two fields below plus myClangTidyCheckOptions, which the options
 * button edits.
 */
public class ClangTidyInspection extends ClangTidyInspectionBase implements ExternalAnnotatorBatchInspection {
  /**
   * Starts as the default specification. The text field stores its trimmed text here on every
   * keystroke, so this can become empty; getClangTidyChecks then reports "-*" instead.
   */
  @NotNull private String myClangTidyChecks = getDefaultChecks();
  /**
   * Read by canBeDisabledByClangTidyCheckName and written by the checkbox in the options panel.
   */
  private boolean myPreferClangTidyFilesOverIDESettings = true;

  public boolean isEnabledByDefault() {
    // The inspection is on by default only when ClangTidyAnnotator reports that clang-tidy is
    // available.
    return ClangTidyAnnotator.isAvailable();
  }

  @NotNull
  public static String getInspectionShortName() {
    // Builds a throwaway instance only to read its short name. This runs the field initializers,
    // including the join of the default check list.
    return new ClangTidyInspection().getShortName();
  }

  @Override
  @Nls
  @NotNull
  public String getGroupDisplayName() {
    return ClangdBundle.message("inspection.static.analysis");
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return ClangdBundle.message("inspection.clangTidy.name");
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // Grid rows of the inner panel: the checkbox at row 0 with a 10-pixel bottom gap, the checks
    // field at row 1, and the hint link at row 3 starting in column 1. The options button and the
    // executable link follow with 10-pixel top offsets.
    FormBuilder formBuilder = FormBuilder.createFormBuilder();
    JPanel checkComponentPanel = new JPanel(new GridBagLayout());
    addComponent(createClangTidyFilesCheckbox(), checkComponentPanel, 0, 2, 0, 1, 0, JBUI.insetsBottom(10));
    addComponent(createChecksComponent(), checkComponentPanel, 0, 2, 1, 1, 0, JBInsets.emptyInsets());
    addComponent(createChecksExampleLink(), checkComponentPanel, 1, 2, 3, 1, 0, JBInsets.emptyInsets());
    formBuilder.addComponent(checkComponentPanel);
    // The inner panel is passed along as the parent component for the options dialog.
    formBuilder.addComponent(createOptionsButton(checkComponentPanel), 10);
    formBuilder.addComponent(CidrLangUtil.createLinkToConfigurable(ClangdBundle.message("configurable.clangTidy.executable"),
                                                                   ClangTidyConfigurable.class, null, null), 10);
    JPanel configPanel = new JPanel(new GridBagLayout());
    // The outer grid cell has weight 1 in both directions with NORTHWEST anchor and horizontal
    // fill, so the form spans the width but stays pinned to the top instead of being centred
    // vertically.
    configPanel.add(formBuilder.getPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                   JBInsets.emptyInsets(), 0, 0));
    return configPanel;
  }

  @NotNull
  private JBCheckBox createClangTidyFilesCheckbox() {
    // The initial state comes from the current flag. The change listener copies the selection back
    // on every state change, so toggling alone updates the setting.
    JBCheckBox jbCheckBox = new JBCheckBox(ClangdBundle.message("configurable.clangTidy.prefer.files.over.ide.settings"),
                                           myPreferClangTidyFilesOverIDESettings);
    jbCheckBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        ClangTidyInspection.this.myPreferClangTidyFilesOverIDESettings = jbCheckBox.isSelected();
      }
    });
    return jbCheckBox;
  }

  @Override
  @NotNull
  public String getMessage(@NotNull String clangTidyMessage, boolean isBatchMode) {
    // Batch results show the raw clang-tidy text; interactive results wrap it in the bundle's
    // message template.
    return isBatchMode
           ? clangTidyMessage
           : ClangdBundle.message("inspection.clangTidy.message", clangTidyMessage);
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    ClangTidyFilesState clangTidyFilesState = project.getService(ClangTidyFilesState.class);
    // Returns false only when the flag is set and the project's ClangTidyFilesState finds
    // clang-tidy files on this file's path. For example, with the flag true and no such files it
    // returns true, and with the flag false it returns true whether or not files exist.
    return !myPreferClangTidyFilesOverIDESettings ||
           !clangTidyFilesState.hasClangTidyFilesInPath(new File(file.getPath()));
  }

  @Override
  @NotNull
  public String getSuppressName(@NotNull String clangTidyCheckName) {
    // The suppression name is the clang-tidy check name, unchanged.
    return clangTidyCheckName;
  }

  @Override
  public void disableAllChecksInGroup(@NotNull String group) {
    // Reads through getClangTidyChecks, so an empty stored specification is edited as "-*". The
    // result is stored back as a whole; the same holds for the three methods below.
    setClangTidyChecks(CommonClangTidyUtil.disableGroup(getClangTidyChecks(), group));
  }

  @Override
  public void enableAllChecksInGroup(@NotNull String group) {
    setClangTidyChecks(CommonClangTidyUtil.enableGroup(getClangTidyChecks(), group));
  }

  @Override
  public void enableCheck(@NotNull String check) {
    setClangTidyChecks(CommonClangTidyUtil.enableCheck(getClangTidyChecks(), check));
  }

  @Override
  public void disableCheck(@NotNull String check) {
    setClangTidyChecks(CommonClangTidyUtil.disableCheck(getClangTidyChecks(), check));
  }

  /**
   * Argument order differs from GridBagConstraints: x, then width, then y. Each cell is one row
   * high, anchored NORTHWEST and filled horizontally, with no internal padding.
   */
  private static void addComponent(@NotNull Component component,
                                   @NotNull JPanel container,
                                   int x,
                                   int width,
                                   int y,
                                   int weightX,
                                   int weightY,
                                   @NotNull Insets insets) {
    container.add(component, new GridBagConstraints(x, y, width, 1, weightX, weightY, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                    insets, 0, 0));
  }

  @NotNull
  private JComponent createOptionsButton(@NotNull Component component) {
    final ClangTidyCheckOptionsButton checkOptionsButton =
      new ClangTidyCheckOptionsButton(ClangdBundle.message("configurable.clangTidy.checks.options.button"));
    checkOptionsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog edits the list it receives and its options in place, so it gets a copy of both.
        // Listeners are notified only when the dialog is confirmed and the copy differs.
        List<ClangTidyCheckOption> currentOptions = new ArrayList<>(
          ContainerUtil.map(myClangTidyCheckOptions, o -> new ClangTidyCheckOption(o.getOptionName(), o.getOptionValue())));
        // The dialog is parented to the component handed in, which is the checks panel from
        // createOptionsPanel.
        ClangTidyChecksOptionsDialog dialog = new ClangTidyChecksOptionsDialog(component, currentOptions);
        if (dialog.showAndGet() && !myClangTidyCheckOptions.equals(currentOptions)) {
          // The field gets the new list instead of having the old one mutated, and
          // fireStateChanged then tells the button's listeners that the options changed.
          myClangTidyCheckOptions = currentOptions;
          checkOptionsButton.fireStateChanged();
        }
      }
    });
    JPanel panel = new JPanel(new GridBagLayout());
    // Fill NONE keeps the button at its preferred width instead of stretching it across the form.
    panel.add(checkOptionsButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                         JBInsets.emptyInsets(), 0, 0));
    return panel;
  }

  @NotNull
  private JComponent createChecksComponent() {
    RawCommandLineEditor checksField = createChecksField();
    final ClangTidySettings settings = ClangTidySettings.getInstance();
    // These are the check names recorded in the application-wide settings; notNullize below turns
    // a null set into an empty collection before the dialog uses it.
    final Set<String> allChecks = settings.getPreviousClangTidyChecks();

    ActionListener actionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // With an external clang-tidy, the button only shows an information message and never
        // opens the checks dialog.
        if (settings.getUseExternalClangTidy()) {
          new MessageDialogBuilder.Message(ClangdBundle.message("clang.tidy.checks.dialog.title"),
                                           ClangdBundle.message("configurable.clangTidy.checks.button.not.available"))
            .buttons(IdeBundle.message("button.ok"))
            .icon(UIUtil.getInformationIcon())
            .show(null, null);
        }
        else {
          // The dialog starts from getClangTidyChecks, so an empty field is presented as "-*".
          // This inspection is passed as well, so the dialog can reach its methods.
          InspectionChecksDialog checksDialog = new InspectionChecksDialog(ContainerUtil.notNullize(allChecks),
                                                                           getClangTidyChecks(),
                                                                           ClangdBundle.message("clang.tidy.checks.dialog.title"),
                                                                           ClangTidyInspection.this,
                                                                           true,
                                                                           Collections.emptyMap(),
                                                                           null);
          checksDialog.showAndGet();
          // Copies whatever the dialog left in myClangTidyChecks back into the field, even after
          // Cancel, because the result of showAndGet is ignored. The field's document listener
          // then stores the trimmed text again.
          checksField.setText(myClangTidyChecks);
        }
      }
    };

    ComponentWithBrowseButton<RawCommandLineEditor> browseButton = new ComponentWithBrowseButton<>(checksField, actionListener);
    browseButton.setButtonIcon(AllIcons.Actions.Edit);
    // The tooltip names Shift+Enter as the keystroke for the edit button, formatted for the
    // current keymap.
    browseButton.getButton().setToolTipText(
      ClangdBundle.message("configurable.clangTidy.checks.button") + " (" +
      KeymapUtil.getKeystrokeText(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)) + ")");
    return browseButton;
  }

  @NotNull
  private RawCommandLineEditor createChecksField() {
    // The two functions convert between the comma-separated text and a list of entries, e.g.
    // "-*,bugprone-*" becomes ["-*", "bugprone-*"] and joins back to the same string.
    final RawCommandLineEditor checksEditor = new RawCommandLineEditor(text -> StringUtil.split(text, ","),
                                                                       checks -> StringUtil.join(checks, ","));
    checksEditor.getTextField().setFont(EditorUtil.getEditorFont(JBUI.Fonts.label().getSize()));
    // Shows the stored specification trimmed. The getter is not used here, so an empty
    // specification appears as an empty field rather than "-*".
    checksEditor.setText(StringUtil.trim(myClangTidyChecks));
    checksEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Every edit is stored immediately, trimmed of surrounding whitespace, so the inspection's
        // state follows the field with no apply step.
        myClangTidyChecks = StringUtil.trim(checksEditor.getText());
      }
    });

    return checksEditor;
  }

  @NotNull
  private static HyperlinkLabel createChecksExampleLink() {
    HyperlinkLabel hint = new HyperlinkLabel();
    hint.setFontSize(UIUtil.FontSize.SMALL);
    hint.setTextWithHyperlink(ClangdBundle.message("configurable.clangTidy.checks.hint"));
    hint.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Without desktop browsing support, clicking the link does nothing. Any failure to parse
        // the URI or open the browser is caught and ignored.
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().browse(new URI("https://clang.llvm.org/extra/clang-tidy/#using-clang-tidy"));
          }
          catch (Exception ignore) {
          }
        }
      }
    });
    return hint;
  }

  @Override
  public ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    // This overload reports no problems for any file; results come only from the batch overload
    // below.
    return ProblemDescriptor.EMPTY_ARRAY;
  }

  @Override
  public ProblemDescriptor @NotNull [] checkFile(@NotNull PsiFile file,
                                                 @NotNull GlobalInspectionContext context,
                                                 @NotNull InspectionManager manager) {
    // A new annotator per call, bound to this instance so it uses the current check specification
    // and options. The false argument marks the run as not on the fly.
    ClangTidyAnnotator clangTidyAnnotator = new ClangTidyAnnotator(this);
    return ExternalAnnotatorInspectionVisitor.checkFileWithExternalAnnotator(file, manager, false, clangTidyAnnotator);
  }

  public boolean isPreferClangTidyFilesOverIDESettings() {
    return myPreferClangTidyFilesOverIDESettings;
  }

  /**
   * Setters only change the field; an options panel that is already open keeps showing the value
   * it read when it was built.
   */
  public void setPreferClangTidyFilesOverIDESettings(boolean preferClangTidyFilesOverIDESettings) {
    myPreferClangTidyFilesOverIDESettings = preferClangTidyFilesOverIDESettings;
  }

  @NotNull
  public String getClangTidyChecks() {
    // An empty specification is reported as "-*", all checks disabled, instead of an empty string.
    return !myClangTidyChecks.isEmpty() ? myClangTidyChecks : getAllDisabledChecks();
  }

  public void setClangTidyChecks(@NotNull String clangTidyChecks) {
    myClangTidyChecks = clangTidyChecks;
  }


  @NotNull
  public static String getDefaultChecks() {
    // Joins the list with commas, giving
    // "-*,bugprone-argument-comment,bugprone-assert-side-effect,…".
    return StringUtil.join(DEFAULT_CHECKS_CONFIGURATION, ",");
  }

  @NotNull
  public static String getAllEnabledChecks() {
    // In clang-tidy glob syntax "*" enables every check.
    return "*";
  }

  @NotNull
  public static String getAllEnabledChecksExceptClangAnalyzer() {
    // Enables every check and then removes the clang-analyzer group, because later globs override
    // earlier ones.
    return "*,-clang-analyzer-*";
  }

  @NotNull
  public static String getAllDisabledChecks() {
    // A leading minus disables the matched checks, so "-*" turns every check off.
    return "-*";
  }

  /**
   * The instance initializer of myClangTidyChecks calls getDefaultChecks, which reads this field.
   * That works because class initialization finishes before any constructor runs.
   */
  private final static List<String> DEFAULT_CHECKS_CONFIGURATION = getDefaultChecksConfiguration();

  private static List<String> getDefaultChecksConfiguration() {
    // The names are marked NonNls because they are clang-tidy identifiers, not user-visible text
    // to translate.
    @NonNls
    List<String> defaultChecks = ContainerUtil.newArrayList(
    "bugprone-argument-comment",
    "bugprone-assert-side-effect",
    "bugprone-bad-signal-to-kill-thread",
    "bugprone-branch-clone",
    "bugprone-copy-constructor-init",
    "bugprone-dangling-handle",
    "bugprone-dynamic-static-initializers",
    "bugprone-fold-init-type",
    "bugprone-forward-declaration-namespace",
    "bugprone-forwarding-reference-overload",
    "bugprone-inaccurate-erase",
    "bugprone-incorrect-roundings",
    "bugprone-integer-division",
    "bugprone-lambda-function-name",
    "bugprone-macro-parentheses",
    "bugprone-macro-repeated-side-effects",
    "bugprone-misplaced-operator-in-strlen-in-alloc",
    "bugprone-misplaced-pointer-arithmetic-in-alloc",
    "bugprone-misplaced-widening-cast",
    "bugprone-move-forwarding-reference",
    "bugprone-multiple-statement-macro",
    "bugprone-no-escape",
    "bugprone-not-null-terminated-result",
    "bugprone-parent-virtual-call",
    "bugprone-posix-return",
    "bugprone-reserved-identifier",
    "bugprone-sizeof-container",
    "bugprone-sizeof-expression",
    "bugprone-spuriously-wake-up-functions",
    "bugprone-string-constructor",
    "bugprone-string-integer-assignment",
    "bugprone-string-literal-with-embedded-nul",
    "bugprone-suspicious-enum-usage",
    "bugprone-suspicious-include",
    "bugprone-suspicious-memset-usage",
    "bugprone-suspicious-missing-comma",
    "bugprone-suspicious-semicolon",
    "bugprone-suspicious-string-compare",
    "bugprone-suspicious-memory-comparison",
    "bugprone-swapped-arguments",
    "bugprone-terminating-continue",
    "bugprone-throw-keyword-missing",
    "bugprone-too-small-loop-variable",
    "bugprone-undefined-memory-manipulation",
    "bugprone-undelegated-constructor",
    "bugprone-unhandled-self-assignment",
    "bugprone-unused-raii",
    "bugprone-unused-return-value",
    "bugprone-use-after-move",
    "bugprone-virtual-near-miss",
    "cert-dcl21-cpp",
    "cert-dcl58-cpp",
    "cert-err34-c",
    "cert-err52-cpp",
    "cert-err58-cpp",
    "cert-err60-cpp",
    "cert-flp30-c",
    "cert-msc50-cpp",
    "cert-msc51-cpp",
    "cert-str34-c",
    "cppcoreguidelines-interfaces-global-init",
    "cppcoreguidelines-narrowing-conversions",
    "cppcoreguidelines-pro-type-member-init",
    "cppcoreguidelines-pro-type-static-cast-downcast",
    "cppcoreguidelines-slicing",
    "google-default-arguments",
    "google-explicit-constructor",
    "google-runtime-operator",
    "hicpp-exception-baseclass",
    "hicpp-multiway-paths-covered",
    "misc-misplaced-const",
    "misc-new-delete-overloads",
    "misc-no-recursion",
    "misc-non-copyable-objects",
    "misc-throw-by-value-catch-by-reference",
    "misc-unconventional-assign-operator",
    "misc-uniqueptr-reset-release",
    "modernize-avoid-bind",
    "modernize-concat-nested-namespaces",
    "modernize-deprecated-headers",
    "modernize-deprecated-ios-base-aliases",
    "modernize-loop-convert",
    "modernize-make-shared",
    "modernize-make-unique",
    "modernize-pass-by-value",
    "modernize-raw-string-literal",
    "modernize-redundant-void-arg",
    "modernize-replace-auto-ptr",
    "modernize-replace-disallow-copy-and-assign-macro",
    "modernize-replace-random-shuffle",
    "modernize-return-braced-init-list",
    "modernize-shrink-to-fit",
    "modernize-unary-static-assert",
    "modernize-use-auto",
    "modernize-use-bool-literals",
    "modernize-use-emplace",
    "modernize-use-equals-default",
    "modernize-use-equals-delete",
    "modernize-use-nodiscard",
    "modernize-use-noexcept",
    "modernize-use-nullptr",
    "modernize-use-override",
    "modernize-use-transparent-functors",
    "modernize-use-uncaught-exceptions",
    "mpi-buffer-deref",
    "mpi-type-mismatch",
    "openmp-use-default-none",
    "performance-faster-string-find",
    "performance-for-range-copy",
    "performance-implicit-conversion-in-loop",
    "performance-inefficient-algorithm",
    "performance-inefficient-string-concatenation",
    "performance-inefficient-vector-operation",
    "performance-move-const-arg",
    "performance-move-constructor-init",
    "performance-no-automatic-move",
    "performance-noexcept-move-constructor",
    "performance-trivially-destructible",
    "performance-type-promotion-in-math-fn",
    "performance-unnecessary-copy-initialization",
    "performance-unnecessary-value-param",
    "portability-simd-intrinsics",
    "readability-avoid-const-params-in-decls",
    "readability-const-return-type",
    "readability-container-size-empty",
    "readability-convert-member-functions-to-static",
    "readability-delete-null-pointer",
    "readability-deleted-default",
    "readability-inconsistent-declaration-parameter-name",
    "readability-make-member-function-const",
    "readability-misleading-indentation",
    "readability-misplaced-array-index",
    "readability-non-const-parameter",
    "readability-redundant-control-flow",
    "readability-redundant-declaration",
    "readability-redundant-function-ptr-dereference",
    "readability-redundant-smartptr-get",
    "readability-redundant-string-cstr",
    "readability-redundant-string-init",
    "readability-simplify-subscript-expr",
    "readability-static-accessed-through-instance",
    "readability-static-definition-in-anonymous-namespace",
    "readability-string-compare",
    "readability-uniqueptr-delete-release",
    "readability-use-anyofallof");
    // Sorts lexicographically so the order does not depend on how the list is written. For
    // example, "bugprone-suspicious-memory-comparison", listed after
    // "bugprone-suspicious-string-compare", moves ahead of "bugprone-suspicious-memset-usage"
    // because 'o' sorts before 's'.
    defaultChecks.sort(String::compareTo);
    List<String> defaultChecksConfiguration = new ArrayList<>();
    // "-*" comes first so clang-tidy disables everything and the entries that follow turn back on
    // only the listed checks. If it came last, it would switch them all off again.
    defaultChecksConfiguration.add(getAllDisabledChecks());
    defaultChecksConfiguration.addAll(defaultChecks);

    // The list is unmodifiable because it is a shared static value that every instance's default
    // specification is built from.
    return ContainerUtil.newUnmodifiableList(defaultChecksConfiguration);
  }
}
