package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Where a test of the test tree is in the code: the element of its test object, under the
 * protocol ("gtest://", ...) of the framework that reported it.
 */
public class CidrTestLocation<T extends CidrTestScopeElement> extends Location<PsiElement> {
  @NotNull private final Project myProject;
  @NotNull private final T myTestScopeElement;
  @NonNls @NotNull private final String myProtocolPrefix;

  public CidrTestLocation(@NotNull Project project, @NotNull T testScopeElement, @NonNls @NotNull String protocolPrefix) {
    myProject = project;
    myTestScopeElement = testScopeElement;
    myProtocolPrefix = protocolPrefix;
  }

  @NotNull
  @Override
  public PsiElement getPsiElement() {
    return myTestScopeElement.getElement();
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public T getTestScopeElement() {
    return myTestScopeElement;
  }

  @NonNls
  @NotNull
  public String getProtocolPrefix() {
    return myProtocolPrefix;
  }
}
