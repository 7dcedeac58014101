// Stand-in for the host platform's DomManager: no DOM models are built here, so no tag has a DOM element.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomManager {
  private final Project myProject;

  protected DomManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull DomManager getDomManager(@NotNull Project project) {
    return new DomManager(project);
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @Nullable DomElement getDomElement(@Nullable XmlTag tag) {
    return null;
  }
}
