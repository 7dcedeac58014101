// Stand-in for the host platform's DefaultCreateFromTemplateHandler: creates the file in the
// directory and writes the template's text into it.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Map;

public class DefaultCreateFromTemplateHandler implements CreateFromTemplateHandler {
  @Override
  public boolean handlesTemplate(@NotNull FileTemplate template) {
    return true;
  }

  @Override
  public @NotNull PsiElement createFromTemplate(@NotNull Project project, @NotNull PsiDirectory directory, String fileName,
                                                @NotNull FileTemplate template, @NotNull String templateText,
                                                @NotNull Map<String, Object> props) throws IncorrectOperationException {
    // Here any name that contains a dot is kept as it is. The platform appends the template's
    // extension unless the name already ends with it, so "a.b" would get it there.
    String name = fileName.contains(".") ? fileName : fileName + "." + template.getExtension();
    PsiFile file = directory.createFile(name);
    try {
      VfsUtil.saveText(file.getVirtualFile(), templateText);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
    return file;
  }
}
