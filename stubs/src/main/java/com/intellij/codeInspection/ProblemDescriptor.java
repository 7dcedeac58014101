// Stand-in for the host platform's ProblemDescriptor: a reported problem, from its start element to its end element.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In the platform, ProblemDescriptor is an interface; this stub is a plain class with a public
 * constructor and no fixes or highlight type.
 */
public class ProblemDescriptor implements CommonProblemDescriptor {
  public static final ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  private final PsiElement myStartElement;
  private final PsiElement myEndElement;
  private final String myDescription;

  public ProblemDescriptor(@NotNull PsiElement startElement, @NotNull PsiElement endElement, @NotNull String description) {
    myStartElement = startElement;
    myEndElement = endElement;
    myDescription = description;
  }

  public @NotNull PsiElement getStartElement() {
    return myStartElement;
  }

  public @NotNull PsiElement getEndElement() {
    return myEndElement;
  }

  @Override
  public @NotNull String getDescriptionTemplate() {
    return myDescription;
  }

  public @Nullable PsiElement getPsiElement() {
    return myStartElement;
  }

  private @Nullable com.intellij.lang.annotation.ProblemGroup myProblemGroup;

  public void setProblemGroup(@Nullable com.intellij.lang.annotation.ProblemGroup problemGroup) {
    myProblemGroup = problemGroup;
  }

  public @Nullable com.intellij.lang.annotation.ProblemGroup getProblemGroup() {
    return myProblemGroup;
  }
}
