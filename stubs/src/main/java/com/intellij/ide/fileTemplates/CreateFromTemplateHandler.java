// Stand-in for the host platform's CreateFromTemplateHandler: makes the file of a template with its
// text in a directory, for the templates it handles.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface CreateFromTemplateHandler {
  boolean handlesTemplate(@NotNull FileTemplate template);

  @NotNull PsiElement createFromTemplate(@NotNull Project project, @NotNull PsiDirectory directory, String fileName,
                                         @NotNull FileTemplate template, @NotNull String templateText,
                                         @NotNull Map<String, Object> props) throws IncorrectOperationException;
}
