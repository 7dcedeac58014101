/*
 * Problem group attached to clang warnings that gives four suppress actions and carries the
 * warning's diagnostic id. The actions are built once in the constructor from the file, the
 * warning range and the warning name, and the same array is returned for any element. The order
 * is: disable the warning in the clangd settings, then suppress it for the file, for the enclosing
 * callable, or for the statement.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressableProblemGroup;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.OCSuppressionGroup;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForCallable;
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForFile;
import com.jetbrains.cidr.lang.quickfixes.OCSuppressClangForStatement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangWarningProblemGroup implements SuppressableProblemGroup, ClangProblemGroup {
  public static final String PROBLEM_NAME = "Clang warnings";
  /**
   * May be null; it is returned unchanged by getDiagnosticID.
   */
  @Nullable
  private final String myDiagID;
  @NotNull
  private final SuppressIntentionAction[] mySuppressIntentionActions;

  public ClangWarningProblemGroup(@NotNull PsiFile psiFile, @NotNull TextRange range, @NotNull String warningName, @Nullable String diagID) {
    myDiagID = diagID;
    // For a warning name such as "unused-variable", the group's flag is "-Wunused-variable".
    OCSuppressionGroup suppressionGroup = new OCSuppressionGroup("clang", "-W" + warningName);
    // Files that are not OCFile pass null to the three scoped suppress actions.
    OCFile ocFile = psiFile instanceof OCFile ? (OCFile)psiFile : null;
    mySuppressIntentionActions = new SuppressIntentionAction[]{
      new DisableClangWarningIntentionAction(warningName),
      new OCSuppressClangForFile(ocFile, range, suppressionGroup),
      new OCSuppressClangForCallable(ocFile, range, suppressionGroup),
      new OCSuppressClangForStatement(ocFile, range, suppressionGroup)};
  }

  @NotNull
  @Override
  public SuppressIntentionAction[] getSuppressActions(@Nullable PsiElement element) {
    // The element is ignored, because the range and file were fixed when this group was built.
    return mySuppressIntentionActions;
  }

  @Nullable
  @Override
  public String getProblemName() {
    return PROBLEM_NAME;
  }

  @Nullable
  @Override
  public String getDiagnosticID() {
    return myDiagID;
  }
}
