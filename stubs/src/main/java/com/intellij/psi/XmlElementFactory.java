// Stand-in for the host platform's XmlElementFactory: builds XML PSI from text; no XML parser here, so it refuses.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

public class XmlElementFactory {
  private final Project myProject;

  protected XmlElementFactory(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull XmlElementFactory getInstance(@NotNull Project project) {
    return new XmlElementFactory(project);
  }

  public @NotNull XmlTag createTagFromText(@NotNull CharSequence text) {
    throw new UnsupportedOperationException("No XML parser to build a tag from " + text);
  }
}
