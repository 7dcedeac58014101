// Stand-in for the host platform's ProblemDescriptor: a reported problem, from its start element to its end element.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProblemDescriptor {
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

  public @NotNull String getDescriptionTemplate() {
    return myDescription;
  }

  public @Nullable PsiElement getPsiElement() {
    return myStartElement;
  }
}
