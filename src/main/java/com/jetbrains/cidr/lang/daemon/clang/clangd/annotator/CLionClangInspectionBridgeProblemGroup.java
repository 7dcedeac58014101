/*
 * Groups clang warnings shown in the editor under one problem name and diagnostic id and hands the
 * daemon their suppress actions. The suppress list is created empty in the constructor and read as
 * an array on each request. A nested adapter lets an intention action that works on a whole file
 * serve as a suppress action on a single element by passing on the element's containing file.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressableProblemGroup;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionClangInspectionBridgeProblemGroup implements SuppressableProblemGroup, ClangProblemGroup {
  /**
   * Problem name under which these warnings are grouped.
   */
  public static final String PROBLEM_NAME = "CLion-Clang warnings";

  @NotNull
  private final String myProblemName;
  @NotNull
  private final String myDiagID;
  @NotNull
  private final List<SuppressIntentionAction> mySuppressActions;


  public CLionClangInspectionBridgeProblemGroup(@NotNull final String problemName, @NotNull final String diagID) {
    // The list starts empty; getSuppressActions copies whatever it holds at the time of each call.
    mySuppressActions = new ArrayList<>();
    myProblemName = problemName;
    myDiagID = diagID;
  }

  @Override
  @NotNull
  public SuppressIntentionAction[] getSuppressActions(@Nullable PsiElement element) {
    // The element is not used: every element gets the same actions, copied into a new array each
    // call.
    return mySuppressActions.toArray(SuppressIntentionAction.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public String getProblemName() {
    return myProblemName;
  }

  @Nullable
  @Override
  public String getDiagnosticID() {
    return myDiagID;
  }

  /**
   * Forwards every call to the wrapped action, turning the element the editor passes into its
   * containing file.
   */
  private static final class SuppressActionAdapter extends SuppressIntentionAction {
    @NotNull
    private final IntentionAction myDelegate;

    private SuppressActionAdapter(@NotNull IntentionAction action) {
      myDelegate = action;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
      final PsiFile file = element.getContainingFile();
      // An element with no containing file leaves the action a no-op, matching isAvailable, which
      // then reports false.
      if (file != null) {
        myDelegate.invoke(project, editor, file);
      }
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
      final PsiFile file = element.getContainingFile();
      return file != null && myDelegate.isAvailable(project, editor, file);
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return myDelegate.getFamilyName();
    }

    @Override
    @NotNull
    public String getText() {
      return myDelegate.getText();
    }

    @Override
    public Icon getIcon(int flags) {
      // Uses the delegate's icon, asked for with flags 0, when the delegate offers icons;
      // otherwise the default suppress-action icon for the given flags.
      return myDelegate instanceof Iconable ? ((Iconable)myDelegate).getIcon(0) : super.getIcon(flags);
    }

    @Override
    public boolean startInWriteAction() {
      return myDelegate.startInWriteAction();
    }

    @Override
    public String toString() {
      return myDelegate.toString();
    }

    @Override
    @Nullable
    public PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
      return myDelegate.getElementToMakeWritable(currentFile);
    }
  }
}
