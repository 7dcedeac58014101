/*
 * Configures and runs clang-tidy as an inspection, holding two user settings: a comma-separated
 * check list and a flag that lets clang-tidy files found on a source file's path take precedence
 * over IDE settings. The options panel binds Swing controls straight to these fields through
 * listeners, so every edit is stored at once without an apply step. Batch analysis goes through
 * ClangTidyAnnotator, while the on-the-fly checkFile reports nothing. The enable and disable
 * methods rewrite the check list through CommonClangTidyUtil, always starting from the effective
 * list that getClangTidyChecks returns.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ExternalAnnotatorInspectionVisitor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ex.ExternalAnnotatorBatchInspection;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyConfigurable;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangTidyInspection extends ClangTidyInspectionBase implements ExternalAnnotatorBatchInspection {
  @NotNull
  private String myClangTidyChecks = getDefaultChecks();
  /**
   * When true and a clang-tidy file is found on a source file's path,
   * canBeDisabledByClangTidyCheckName answers false.
   */
  private boolean myPreferClangTidyFilesOverIDESettings = true;

  @Override
  public boolean isEnabledByDefault() {
    // The inspection is on by default only when ClangTidyAnnotator reports that clang-tidy is
    // available.
    return ClangTidyAnnotator.isAvailable();
  }

  @NotNull
  public static String getInspectionShortName() {
    // Builds a throwaway instance on every call just to read the short name, so each call also
    // runs the field initializers.
    return new ClangTidyInspection().getShortName();
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return OCInspectionsBundle.message("inspection.clangTidy.name");
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // The outer FormBuilder stacks two things: the grid panel of clang-tidy controls, and a link
    // to ClangTidyConfigurable placed 10 units below it.
    final FormBuilder builder = FormBuilder.createFormBuilder();
    final JPanel childPanel = new JPanel(new GridBagLayout());

    // Row layout of childPanel: row 0 is the checkbox and row 1 the checks field, each spanning
    // both columns. Row 2 holds the hint label in column 0 and the example link in column 1. Row 3
    // holds the options button.
    addComponent(createClangTidyFilesCheckbox(), childPanel, 0, 2, 0, 1, 0, JBUI.insetsBottom(10));
    addComponent(createChecksField(), childPanel, 0, 2, 1, 1, 0, JBUI.emptyInsets());
    addComponent(new JBLabel(
      OCInspectionsBundle.message("configurable.clangTidy.checks.hint"),
      UIUtil.ComponentStyle.SMALL,
      UIUtil.FontColor.BRIGHTER), childPanel, 0, 1, 2, 0, 0, JBUI.emptyInsets());
    addComponent(createChecksExampleLink(), childPanel, 1, 1, 2, 0, 0, JBUI.emptyInsets());
    // Only this row has a vertical weight of 1, so extra height collects under the options button
    // and the rows above stay packed at the top.
    addComponent(createOptionsButton(childPanel), childPanel, 0, 2, 3, 1, 1, JBUI.emptyInsets());

    builder.addComponent(childPanel);
    builder.addComponent(
      OCInspectionUtil.createLinkToConfigurable(
        OCInspectionsBundle.message("configurable.clangTidy.executable"), ClangTidyConfigurable.class, null, null), 10);

    final JPanel panel = new JPanel(new GridBagLayout());
    // Wrapping in a GridBagLayout panel anchored NORTHWEST with horizontal fill keeps the form at
    // the top-left and stretches it across the width. It is not stretched vertically.
    panel.add(builder.getPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                         JBUI.emptyInsets(), 0, 0));
    return panel;
  }

  @NotNull
  private JBCheckBox createClangTidyFilesCheckbox() {
    // The checkbox is initialised from the current field value, so it reflects whatever setting
    // was loaded.
    final JBCheckBox checkBox = new JBCheckBox(
      OCInspectionsBundle.message("configurable.clangTidy.prefer.files.over.ide.settings"),
      myPreferClangTidyFilesOverIDESettings);

    checkBox.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Writes on every state change, including the programmatic ones Swing fires. The field
        // always mirrors the checkbox.
        myPreferClangTidyFilesOverIDESettings = checkBox.isSelected();
      }
    });

    return checkBox;
  }

  @NotNull
  @Override
  public String getMessage(@NotNull String clangTidyMessage, boolean isBatchMode) {
    // In batch mode the raw clang-tidy text is returned unchanged. Otherwise it is wrapped in the
    // bundle's message template.
    return isBatchMode ? clangTidyMessage : OCInspectionsBundle.message("inspection.clangTidy.message", clangTidyMessage);
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    ClangTidyFilesState clangTidyFilesState = project.getService(ClangTidyFilesState.class);
    // Returns false only when both hold: the clang-tidy-files preference is on, and the project's
    // ClangTidyFilesState finds a clang-tidy file on the path of this file. Example: preference
    // true and a file found gives !true || !true = false. With the preference off, the result is
    // true whatever is on disk.
    return !myPreferClangTidyFilesOverIDESettings || !clangTidyFilesState.hasClangTidyFilesInPath(new File(file.getPath()));
  }

  @NotNull
  @Override
  public String getSuppressName(@NotNull String clangTidyCheckName) {
    // The suppression name is the clang-tidy check name itself, with no prefix or mapping.
    return clangTidyCheckName;
  }

  /**
   * The parameter order (gridX, gridWidth, gridY) differs from GridBagConstraints' (gridx, gridy,
   * gridwidth), so the call below reorders them. Grid height is always 1, and the anchor and fill
   * are fixed to NORTHWEST and HORIZONTAL.
   */
  private static void addComponent(@NotNull Component component,
                                   @NotNull JPanel panel,
                                   int gridX,
                                   int gridWidth,
                                   int gridY,
                                   int weightX,
                                   int weightY,
                                   @NotNull Insets insets) {
    panel.add(component, new GridBagConstraints(gridX,
                                                gridY,
                                                gridWidth,
                                                1,
                                                weightX,
                                                weightY,
                                                GridBagConstraints.NORTHWEST,
                                                GridBagConstraints.HORIZONTAL,
                                                insets, 0, 0));
  }

  @NotNull
  private JComponent createOptionsButton(@NotNull Component component) {
    // The button is placed in its own GridBagLayout panel with fill NONE, so it keeps its
    // preferred size instead of stretching across the row.
    final ClangTidyCheckOptionsButton checkOptionsButton =
      new ClangTidyCheckOptionsButton(OCInspectionsBundle.message("configurable.clangTidy.checks.options.button"));
    checkOptionsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final List<ClangTidyCheckOption> checkOptions = new ArrayList<>(
          ContainerUtil.map(myClangTidyCheckOptions, o -> new ClangTidyCheckOption(o.getOptionName(), o.getOptionValue())));
        // The dialog is parented to the passed component, which is the grid panel from
        // createOptionsPanel.
        final ClangTidyChecksOptionsDialog optionsDialog = new ClangTidyChecksOptionsDialog(component, checkOptions);
        // checkOptions is a copy of myClangTidyCheckOptions and of each option, since the dialog edits
        // the options in place.
        if (optionsDialog.showAndGet() && !myClangTidyCheckOptions.equals(checkOptions)) {
          // The copy replaces the field only when the dialog was confirmed and the options really
          // changed. Cancelling, or confirming with no edits, leaves the field and listeners
          // untouched.
          myClangTidyCheckOptions = checkOptions;
          // Notifies the button's change listeners that the options changed, since no document or
          // checkbox event covers this field.
          checkOptionsButton.fireStateChanged();
        }
      }
    });
    final JPanel panel = new JPanel(new GridBagLayout());
    panel.add(checkOptionsButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                         JBUI.emptyInsets(), 0, 0));
    return panel;
  }

  @NotNull
  private JComponent createChecksField() {
    // The editor's list form splits the text on commas and joins it back with commas, matching the
    // comma-separated format the check string uses.
    final RawCommandLineEditor checksEditor = new RawCommandLineEditor(text -> StringUtil.split(text, ","), checks -> StringUtil.join(checks, ","));
    // The text is set before the listener is attached, so loading the initial value does not
    // trigger a write-back.
    checksEditor.setText(myClangTidyChecks);
    checksEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Stores raw editor text on each edit. An empty field is stored as empty, and
        // getClangTidyChecks turns that into "-*".
        myClangTidyChecks = checksEditor.getText();
      }
    });

    return checksEditor;
  }

  @NotNull
  private static HyperlinkLabel createChecksExampleLink() {
    HyperlinkLabel hint = new HyperlinkLabel(OCInspectionsBundle.message("configurable.clangTidy.example.link"));
    hint.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The browser is opened only where java.awt.Desktop is supported; otherwise clicking does
        // nothing. Any failure from building the URI or browsing is caught and ignored.
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().browse(new URI("https://clang.llvm.org/extra/clang-tidy/#using-clang-tidy"));
          }
          catch (Exception ignored) {
          }
        }
      }
    });
    return hint;
  }

  @Override
  public ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    // On-the-fly checks return no problems here; this method only serves the batch path.
    return ProblemDescriptor.EMPTY_ARRAY;
  }

  @Override
  public ProblemDescriptor @NotNull [] checkFile(@NotNull PsiFile file,
                                                 @NotNull GlobalInspectionContext context,
                                                 @NotNull InspectionManager manager) {
    // A fresh annotator is bound to this inspection on each batch call, so it reads the current
    // settings.
    final ClangTidyAnnotator annotator = new ClangTidyAnnotator(this);
    // Runs the external annotator on the file with isOnTheFly set to false and converts its
    // results into problem descriptors.
    ProblemDescriptor[] descriptors = ExternalAnnotatorInspectionVisitor.checkFileWithExternalAnnotator(file, manager, false, annotator);
    return descriptors;
  }

  @Override
  public void disableAllChecksInGroup(@NotNull String group) {
    // Like the three methods below, this reads the effective list (empty becomes "-*"), rewrites
    // it with CommonClangTidyUtil, then stores the result. Calls therefore build on each other:
    // for example, enableCheck followed by disableGroup applies both edits in order.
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

  @Override
  public boolean isPreferClangTidyFilesOverIDESettings() {
    return myPreferClangTidyFilesOverIDESettings;
  }

  public void setPreferClangTidyFilesOverIDESettings(boolean preferClangTidyFilesOverIDESettings) {
    myPreferClangTidyFilesOverIDESettings = preferClangTidyFilesOverIDESettings;
  }

  @NotNull
  public String getClangTidyChecks() {
    // An empty stored string means every check is disabled: "" yields "-*". Any non-empty value is
    // returned as is.
    return !myClangTidyChecks.isEmpty() ? myClangTidyChecks : getAllDisabledChecks();
  }

  public void setClangTidyChecks(@NotNull String clangTidyChecks) {
    // Stored without checks. An empty string is kept, and the getter later maps it to "-*".
    myClangTidyChecks = clangTidyChecks;
  }

  @NotNull
  public static String getDefaultChecks() {
    // Joins the precomputed configuration with commas, giving "-*,bugprone-argument-comment,...".
    return StringUtil.join(DEFAULT_CHECKS_CONFIGURATION, ",");
  }

  @NotNull
  public static String getAllEnabledChecks() {
    // "*" is the clang-tidy glob that matches every check.
    return "*";
  }

  @NotNull
  public static String getAllEnabledChecksExceptClangAnalyzer() {
    // Enables everything, then the later "-clang-analyzer-*" entry removes that group, because
    // clang-tidy applies the comma-separated globs left to right.
    return "*,-clang-analyzer-*";
  }

  @NotNull
  public static String getAllDisabledChecks() {
    // A leading minus disables the matched checks, so "-*" turns off all checks.
    return "-*";
  }

  /**
   * Computed once at class initialization and shared as an unmodifiable list by every instance and
   * every getDefaultChecks call.
   */
  private static @NotNull final List<@NotNull String> DEFAULT_CHECKS_CONFIGURATION = getDefaultChecksConfiguration();

  private static List<String> getDefaultChecksConfiguration() {
    final List<@NonNls String> enabledChecks =
      ContainerUtil.newArrayList("bugprone-argument-comment",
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
    // Sorting in place on the mutable list puts the checks in lexicographic order whatever order
    // they were listed in, so the default string is stable.
    enabledChecks.sort(String::compareTo);

    final List<@NotNull String> configuration = new ArrayList<>();
    // "-*" goes first so that everything starts disabled. The checks that follow then re-enable
    // only the listed ones, since clang-tidy applies the globs in order.
    configuration.add("-*");
    configuration.addAll(enabledChecks);
    // Wrapped as unmodifiable so the shared static list cannot be changed through
    // DEFAULT_CHECKS_CONFIGURATION.
    return ContainerUtil.newUnmodifiableList(configuration);
  }
}
