// Stand-in for the host platform's ProjectFilesScope: the scope of all the project's files.
package com.intellij.psi.search.scope;

import com.intellij.psi.search.scope.packageSet.NamedScope;

public final class ProjectFilesScope extends NamedScope {
  public static final String NAME = "Project Files";
  public static final ProjectFilesScope INSTANCE = new ProjectFilesScope();

  private ProjectFilesScope() {
    super(NAME);
  }
}
