// Stand-in for the host platform's Location: a place in the project's code.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class Location<E extends PsiElement> {
  public static final com.intellij.openapi.actionSystem.DataKey<Location<?>> DATA_KEY = com.intellij.openapi.actionSystem.DataKey.create("Location");

  public abstract @NotNull E getPsiElement();

  public abstract @NotNull Project getProject();
}
