/*
 * Runs clang over one file as a global inspection and turns its messages into inspection problems.
 * Subclasses choose the clang mode and how a clang message group becomes a problem group name.
 * checkFile collects file information, annotates it into messages, then passes those messages with
 * an inner holder to the annotator. The holder builds one problem descriptor per message, picks
 * its highlight type from the message severity, and records it with both the global descriptions
 * processor and the per-file problems holder.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.CommonProblemDescriptor;
import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.codeInspection.GlobalSimpleInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptionsProcessor;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.GlobalInspectionContextUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.daemon.OCProblemGroup;
import com.jetbrains.cidr.lang.daemon.clang.OCClangAnnotator;
import com.jetbrains.cidr.lang.daemon.clang.OCClangFileInfo;
import com.jetbrains.cidr.lang.daemon.clang.OCClangMessage;
import com.jetbrains.cidr.lang.daemon.clang.OCClangMessageHolder;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.util.OCElementUtil;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCClangInspectionBase extends GlobalSimpleInspectionTool {
  @Nls
  @NotNull
  @Override
  public String getGroupDisplayName() {
    return AppCodeBundle.message("clang.issues");
  }

  /**
   * Mode handed to the annotator when collecting file information, which decides which kind of
   * clang run checkFile performs.
   */
  protected abstract OCClangFileInfo.Mode getClangMode();

  /**
   * Maps a clang message group to the name stored in each problem's group; null is allowed and is
   * passed straight into the problem group.
   */
  @Nullable
  protected abstract String getProblemGroup(final String ocProblemGroup);

  @Override
  public void checkFile(@NotNull final PsiFile file,
                        @NotNull final InspectionManager manager,
                        @NotNull final ProblemsHolder problemsHolder,
                        @NotNull final GlobalInspectionContext globalContext,
                        @NotNull final ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    // A new annotator per call; the three steps below run in order because each consumes the
    // previous step's result.
    final OCClangAnnotator annotator = new OCClangAnnotator();
    final OCClangFileInfo fileInfo = annotator.collectionInformation(file, true, getClangMode());
    // Without file information there is nothing to annotate, so the file gets no problems.
    if (fileInfo == null) return;
    final List<OCClangMessage> messages = annotator.doAnnotate(fileInfo);
    // A null message list likewise ends the check with nothing reported.
    if (messages == null) return;
    final OCClangMessageHolder annotationHolder =
      new MyAnnotationHolder(file, manager, problemDescriptionsProcessor, globalContext, problemsHolder);
    // The holder is where problems are created and registered; this method itself registers
    // nothing.
    annotator.apply(file, messages, annotationHolder);
  }

  /**
   * Keeps the context of a single checkFile call so that each message callback can build a
   * descriptor and send it to both result sinks.
   */
  private class MyAnnotationHolder implements OCClangMessageHolder {

    private final PsiFile myFile;
    private final InspectionManager myManager;
    private final ProblemDescriptionsProcessor myProblemDescriptionsProcessor;
    private final GlobalInspectionContext myGlobalContext;
    private final ProblemsHolder myProblemsHolder;

    MyAnnotationHolder(final PsiFile file,
                       final InspectionManager manager,
                       final ProblemDescriptionsProcessor problemDescriptionsProcessor,
                       final GlobalInspectionContext globalContext,
                       final ProblemsHolder problemsHolder) {
      myFile = file;
      myManager = manager;
      myProblemDescriptionsProcessor = problemDescriptionsProcessor;
      myGlobalContext = globalContext;
      myProblemsHolder = problemsHolder;
    }

    /**
     * Element overload: the descriptor is anchored on the element, while the range put in the
     * problem group comes from OCElementUtil.getRangeWithMacros rather than the element's plain
     * text range.
     */
    private void createProblem(final PsiElement element, final OCClangMessage message, final ProblemHighlightType highlightType) {
      final ProblemDescriptor result =
        myManager.createProblemDescriptor(element, message.getDisplayableMessage(), LocalQuickFix.EMPTY_ARRAY, highlightType, false, false);
      registerProblem(element, message, result, OCElementUtil.getRangeWithMacros(element));
    }

    /**
     * Range overload: the descriptor is anchored on the whole file with the given range, and that
     * same range goes into the problem group.
     */
    private void createProblem(final TextRange range, final OCClangMessage message, final ProblemHighlightType highlightType) {
      final ProblemDescriptor result =
        myManager.createProblemDescriptor(myFile, range, message.getDisplayableMessage(), highlightType, false, LocalQuickFix.EMPTY_ARRAY);
      registerProblem(myFile, message, result, range);
    }

    private void registerProblem(PsiElement element, OCClangMessage message, ProblemDescriptor result, TextRange range) {
      // The cast requires the element to lie in an OCFile; any other containing file type throws
      // ClassCastException.
      final OCFile parent = (OCFile)element.getContainingFile();
      // The group combines the subclass's mapped name, the message's suppression group, the file
      // and the range, and is set before the descriptor is handed on.
      result.setProblemGroup(new OCProblemGroup(getProblemGroup(message.getMessageGroup()), message.getSuppressionGroup(), parent, range));
      // Each problem is recorded twice: under the reference element for the global context, and in
      // the per-file problems holder.
      myProblemDescriptionsProcessor.addProblemElement(GlobalInspectionContextUtil.retrieveRefElement(element, myGlobalContext),
                                                       new CommonProblemDescriptor[]{result});
      myProblemsHolder.registerProblem(result);
    }

    /**
     * Severity decides the highlight type: errors give ERROR, warnings GENERIC_ERROR_OR_WARNING,
     * and info INFORMATION; the element and range overloads differ only in how the problem is
     * anchored.
     */
    @Override
    public void addErrorMessage(@NotNull final PsiElement element, @NotNull final OCClangMessage message) {
      createProblem(element, message, ProblemHighlightType.ERROR);
    }

    @Override
    public void addErrorMessage(@NotNull final TextRange range, @NotNull final OCClangMessage message) {
      createProblem(range, message, ProblemHighlightType.ERROR);
    }

    @Override
    public void addWarningMessage(@NotNull final PsiElement element, @NotNull final OCClangMessage message) {
      createProblem(element, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    @Override
    public void addWarningMessage(@NotNull final TextRange range, @NotNull final OCClangMessage message) {
      createProblem(range, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING);
    }

    @Override
    public void addInfoMessage(@NotNull final PsiElement element, @NotNull final OCClangMessage message) {
      createProblem(element, message, ProblemHighlightType.INFORMATION);
    }

    @Override
    public void addInfoMessage(@NotNull final TextRange range, @NotNull final OCClangMessage message) {
      createProblem(range, message, ProblemHighlightType.INFORMATION);
    }
  }
}
