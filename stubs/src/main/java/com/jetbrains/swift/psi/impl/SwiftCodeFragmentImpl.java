// Stand-in for the Swift language engine's SwiftCodeFragmentImpl: keeps the code a fragment is made of.
package com.jetbrains.swift.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the project, name and text it is built with; isPhysical and contextType are not kept.
 */
public class SwiftCodeFragmentImpl implements SwiftCodeFragment {
  private final Project myProject;
  private final String myName;
  private final String myText;

  public SwiftCodeFragmentImpl(@NotNull Project project, @NotNull String name, @NotNull CharSequence text, boolean isPhysical,
                               @NotNull IElementType contextType) {
    myProject = project;
    myName = name;
    myText = text.toString();
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }
}
