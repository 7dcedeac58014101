// Stand-in for the host platform's ProblemsHolder: collects the problems an inspection reports on one file.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
  /** One reported problem: the element and the description. */
  public record Problem(@NotNull PsiElement element, @NotNull String description) {
  }

  private final boolean myOnTheFly;
  private final List<Problem> myProblems = new ArrayList<>();

  public ProblemsHolder(boolean isOnTheFly) {
    myOnTheFly = isOnTheFly;
  }

  public void registerProblem(@NotNull PsiElement element, @NotNull String descriptionTemplate) {
    myProblems.add(new Problem(element, descriptionTemplate));
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  /**
   * Gives Problem records where the platform gives ProblemDescriptors.
   */
  public @NotNull List<Problem> getResults() {
    return myProblems;
  }

  private com.intellij.psi.PsiFile myFile;

  public ProblemsHolder(@NotNull com.intellij.psi.PsiFile file, boolean isOnTheFly) {
    this(isOnTheFly);
    myFile = file;
  }

  public com.intellij.psi.PsiFile getFile() {
    return myFile;
  }

  public void registerProblem(@NotNull ProblemDescriptor problemDescriptor) {
    myProblems.add(new Problem(problemDescriptor.getStartElement(), problemDescriptor.getDescriptionTemplate()));
  }
  public @NotNull com.intellij.openapi.project.Project getProject() {
    // Fails without a file, which the platform's constructors always take.
    return myFile.getProject();
  }
}
