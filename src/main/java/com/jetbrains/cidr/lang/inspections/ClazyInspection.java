/*
 * Reports findings only in batch runs, where an external annotator is run over the file; the
 * on-the-fly check always returns an empty array. The options panel edits a comma-separated checks
 * string that is written back into myClazyChecks on every text change and is read by the getter.
 * Whether check names can disable this inspection for a file depends on a project service that
 * looks for configuration files along the file's path.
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
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClazyAnnotator;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.net.URI;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClazyInspection extends ClangTidyInspectionBase implements ExternalAnnotatorBatchInspection {
  /**
   * Raw editor text, not parsed or checked here; starts as "level0" and may become empty if the
   * user clears the field.
   */
  @NotNull
  @NonNls
  private String myClazyChecks = "level0";

  @NotNull
  @Override
  public String getMessage(@NotNull String clangTidyMessage, boolean batch) {
    // Batch results keep the checker's text unchanged; interactive results wrap it in the
    // localized template.
    return batch ? clangTidyMessage : OCInspectionsBundle.message("inspection.clazy.message", clangTidyMessage);
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return OCInspectionsBundle.message("inspection.clazy.name");
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    // True only when the service finds no configuration files on the file's path; if any exist,
    // check names cannot disable this inspection for that file.
    ClangTidyFilesState clangTidyFilesState = project.getService(ClangTidyFilesState.class);
    return !clangTidyFilesState.hasClangTidyFilesInPath(new File(file.getPath()));
  }

  @NotNull
  @Override
  public String getSuppressName(@NotNull String clangTidyCheckName) {
    return clangTidyCheckName;
  }

  @NotNull
  public static String getInspectionShortName() {
    // Allocates a throwaway instance on each call only to read its short name.
    return new ClazyInspection().getShortName();
  }

  /**
   * Reports nothing on the fly; the analysis runs in the batch {@code checkFile} with a {@link GlobalInspectionContext}.
   */
  @Override
  public ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    return ProblemDescriptor.EMPTY_ARRAY;
  }

  @Override
  public ProblemDescriptor @NotNull [] checkFile(@NotNull PsiFile file,
                                                 @NotNull GlobalInspectionContext context,
                                                 @NotNull InspectionManager manager) {
    ClazyAnnotator annotator = new ClazyAnnotator(this);
    // Passing false marks this as a non-interactive run; a new annotator that receives this
    // inspection is built for each file.
    ProblemDescriptor[] descriptor =
      ExternalAnnotatorInspectionVisitor.checkFileWithExternalAnnotator(file, manager, false, annotator);
    return descriptor;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    final FormBuilder formBuilder = FormBuilder.createFormBuilder();
    final JPanel cppChecksPanel = new JPanel(new GridBagLayout());

    // The checks field sits in row 0, spans two columns and takes all extra width (weightx 1). The
    // link sits in row 2, column 1, with no weight, so it stays at its preferred size.
    addComponent(createChecksField(), cppChecksPanel, 0, 2, 0, 1, 0, JBUI.emptyInsets());
    addComponent(createChecksExampleLink(), cppChecksPanel, 1, 1, 2, 0, 0, JBUI.emptyInsets());
    formBuilder.addComponent(cppChecksPanel);

    final JPanel root = new JPanel(new GridBagLayout());
    // Weights of 1 let the form claim all spare space, while the NORTHWEST anchor and
    // horizontal-only fill keep it pinned to the top-left instead of stretched vertically.
    root.add(formBuilder.getPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                            JBUI.emptyInsets(), 0, 0));
    return root;
  }

  private static void addComponent(
    @NotNull Component component,
    @NotNull JPanel root,
    int gridx,
    int gridwidth,
    int gridy,
    int weightx,
    int weighty,
    @NotNull Insets insets) {
    // The helper takes gridwidth before gridy, but the constraints constructor takes gridx, gridy,
    // gridwidth, with gridheight fixed at 1.
    root.add(component, new GridBagConstraints(gridx, gridy, gridwidth, 1, weightx, weighty, GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.HORIZONTAL, insets, 0, 0));
  }

  @NotNull
  private JComponent createChecksField() {
    // The two functions convert between the stored single line and its list form by splitting and
    // joining on commas, e.g. "level0,qt-keywords" and ["level0", "qt-keywords"].
    final RawCommandLineEditor checksEditor = new RawCommandLineEditor(
      p -> StringUtil.split(p, ","),
      p -> StringUtil.join(p, ","));

    // The field is filled once at creation, so a later setClazyChecks call does not show in an
    // already open panel.
    checksEditor.setText(myClazyChecks);
    checksEditor.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Writes back on every edit with no trimming or validation, so the stored value always
        // mirrors the field.
        myClazyChecks = checksEditor.getText();
      }
    });
    return checksEditor;
  }

  @NotNull
  private static HyperlinkLabel createChecksExampleLink() {
    final HyperlinkLabel hint = new HyperlinkLabel(OCInspectionsBundle.message("configurable.clazy.checks.link"));
    hint.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Without desktop support a click does nothing, and any failure to open the browser is
        // silently ignored.
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().browse(new URI("https://github.com/KDE/clazy#list-of-checks"));
          }
          catch (Exception ignored) {
          }
        }
      }
    });
    return hint;
  }

  @NotNull
  @NonNls
  public String getClazyChecks() {
    return myClazyChecks;
  }

  /**
   * Stored exactly as given, with no splitting or validation; the getter returns the same string.
   */
  public void setClazyChecks(@NotNull @NonNls String checks) {
    myClazyChecks = checks;
  }
}
