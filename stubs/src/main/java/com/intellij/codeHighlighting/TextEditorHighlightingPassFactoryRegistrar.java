// Stand-in for the host platform's TextEditorHighlightingPassFactoryRegistrar: registers a plugin's highlighting pass factories with a project's registrar.
package com.intellij.codeHighlighting;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface TextEditorHighlightingPassFactoryRegistrar {
  void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar, @NotNull Project project);
}
