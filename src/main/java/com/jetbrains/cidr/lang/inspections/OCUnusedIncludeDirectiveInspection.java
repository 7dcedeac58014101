/*
 * Reports unused include directives during batch inspection runs by reading diagnostics that
 * clangd has already produced for a file, rather than analyzing the PSI itself. The visitor from
 * buildVisitor acts only on whole files, and only when not running on the fly, when clangd is on
 * and when the file's language is supported. getUnusedDiagnostics fetches the parsed file's
 * diagnostics and keeps those whose code equals CLANG_DIAG_ID. Each kept diagnostic becomes an
 * annotation, then a highlight, then a problem descriptor, and is registered with its text range.
 * The strategy and showInHeaders fields are the settings edited by createOptionsPanel.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.annotation.Annotation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.CheckBox;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.lang.OCInspectionsBundle;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorPass;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnusedIncludeDirectiveInspection extends OCUnusedCppInspection {
  @NotNull public static final String CLANG_DIAG_ID = "clion_unused_include";
  private static final Logger LOG = Logger.getInstance(OCUnusedIncludeDirectiveInspection.class.getName());
  /**
   * The default is the second constant, so a fresh options panel opens with index 1 selected.
   */
  @NotNull public EliminateStrategy strategy = EliminateStrategy.RemoveNotDirectlyUsed;
  /**
   * The check box in createOptionsPanel binds to this field through the string "showInHeaders", so
   * renaming the field requires changing that string as well.
   */
  public boolean showInHeaders = false;

  @Override
  public boolean isEnabledByDefault() {
    return PlatformUtils.isCLion();
  }

  @Override
  public String getMainToolId() {
    return null;
  }

  @Nullable
  public String getStaticDescription() {
    return OCInspectionUtil.getStaticDescription(this);
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // When the inspection is disabled for this file, a fresh OCVisitor is returned instead of the
    // file visitor, so visitFile below never runs.
    if (!OCInspectionUtil.isInspectionEnabled(holder.getFile(), getInspectionClass())) return new OCVisitor();

    return new PsiElementVisitor() {
      @Override
      public void visitFile(@NotNull PsiFile file) {
        // Past this point isOnTheFly is always false, so registerProblem below is always told this
        // is a batch run.
        if (isOnTheFly) return; // batch mode only

        if (!ClangUtils.isClangdOn(file.getProject())) return;
        if (!OCLanguageUtils.isSupported(file)) return;

        // This call can block until clangd finishes diagnosing the file; see getUnusedDiagnostics.
        final List<ClangDiagnostic> unused = getUnusedDiagnostics(file);
        if (!unused.isEmpty()) {
          Document doc = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
          // The document is needed to turn the diagnostics' positions into offsets; without it,
          // nothing is reported for the file.
          if (doc == null) return;

          final HighlightInfoHolder infos = new HighlightInfoHolder(file);
          // A null result at any step (annotation, highlight or descriptor) silently skips that
          // diagnostic rather than aborting the loop.
          for (ClangDiagnostic d : unused) {
            final Annotation a = ClangErrorsAnnotatorPass.makeAnnotation(d, file, doc, infos);
            final HighlightInfo i = a == null ? null : HighlightInfo.fromAnnotation(a);
            final ProblemDescriptor p = i == null ? null : ProblemDescriptorUtil.toProblemDescriptor(file, i);
            if (p != null) {
              // The reported range comes from the highlight's start and end offsets, and no quick
              // fixes are attached.
              registerProblem(holder, null, null, isOnTheFly,
                              p.getStartElement(), p.getEndElement(), i.getDescription(), "CIDR",
                              ProblemHighlightType.LIKE_UNUSED_SYMBOL, new TextRange(i.startOffset, i.endOffset),
                              getInspectionClass(), new IntentionAction[0]);
            }
          }
        }
      }
    };
  }

  @NotNull
  private static List<ClangDiagnostic> getUnusedDiagnostics(@NotNull final PsiFile file) {
    // A missing language service or a missing parsed file short-circuits the Optional chain to an
    // empty list.
    final List<ClangDiagnostic> unused =
      Optional.ofNullable(ClangLanguageServiceProvider.getLanguageService(file.getProject()))
        .map(service -> service.getParsedClangFile(file.getViewProvider().getVirtualFile())).<List<ClangDiagnostic>>map(res -> {
        if (res != null) {
          try {
            // Long.MAX_VALUE as the wait limit means the call effectively waits until the
            // diagnostics are ready; a null supplier means no result, which yields an empty list.
            final Supplier<List<ClangDiagnostic>> fut = ClangUtils.waitForClangFuture(res.getDiagnostics(), Long.MAX_VALUE, "unused include diagnostics");
            if (fut != null) {
              List<ClangDiagnostic> diags = fut.get();
              // A null diagnostics list is treated as empty. Otherwise only entries whose code
              // equals CLANG_DIAG_ID survive, so other clangd diagnostics are dropped.
              return diags == null ? Collections.emptyList() : ContainerUtil.filter(diags, d -> CLANG_DIAG_ID.equals(d.getCode()));
            }
          } catch (ExecutionException e) {
            // A failed diagnostics computation is logged, and the file is treated as having no
            // unused includes.
            LOG.error(e);
          }
        }
        return Collections.emptyList();
      }).orElse(Collections.emptyList());
    return unused;
  }

  @Override
  public JComponent createOptionsPanel() {
    // Outside CLion, the panel is left to the superclass, and the strategy combo box is not
    // offered.
    if (!PlatformUtils.isCLion()) return super.createOptionsPanel();

    final GridBag bag = new GridBag().setDefaultAnchor(GridBagConstraints.NORTHWEST).setDefaultFill(GridBagConstraints.HORIZONTAL)
      .setDefaultWeightX(1.0).setDefaultWeightY(0.0);
    final JPanel panel = new JPanel(new GridBagLayout());
    // The items appear in enum declaration order, so a combo index equals the constant's position
    // in values(); the listener below relies on that match.
    final ComboBox<String> strategies = new ComboBox<>(ArrayUtil.toStringArray(ContainerUtil.map(EliminateStrategy.values(), option -> option.option)));
    strategies.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        strategy = EliminateStrategy.values()[strategies.getSelectedIndex()];
      }
    });
    // This runs after the listener is attached, so it fires once and writes the current strategy
    // back unchanged.
    strategies.setSelectedIndex(EliminateStrategy.indexOf(strategy));
    panel.add(strategies, bag.nextLine().insets(JBUI.insets(5, 5, 0, 0)));
    final JComponent chckBox = new CheckBox(OCInspectionsBundle.message("unused.inspection.run.in.headers"), this, "showInHeaders");
    panel.add(chckBox, bag.nextLine().insets(JBUI.insets(5, 5, 0, 0)));
    return panel;
  }

  public enum EliminateStrategy {
    RemoveCompletelyUnused("Detect completely unused"),
    RemoveNotDirectlyUsed("Detect not directly used"),
    RemoveNotRequired("Detect not required");

    @NotNull public final String option;

    EliminateStrategy(@NotNull String option) {this.option = option;}

    /**
     * Returns the position of opt in values(), which is the same number the combo box uses as its
     * index.
     */
    static int indexOf(@NotNull EliminateStrategy opt) {
      int index = 0;
      for (EliminateStrategy o : values()) {
        if (o == opt) return index;
        ++index;
      }
      return -1;
    }
  }
}
