package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project model's side of a new-file action: the dialog that hosts the generic controls, the
 * template properties of the project, and the registration of the created files in the model.
 */
public interface OCNewFileHelper {
  boolean isAvailable(@NotNull DataContext dataContext);

  /** Takes the project model from the action's context; false when the context has none. */
  boolean initFromDataContext(@NotNull DataContext dataContext);

  /** Takes the project model of the given file; false when the file is in none. */
  boolean initFromFile(@NotNull PsiFile file);

  @NotNull
  String getDefaultClassPrefix();

  boolean canChangeDir();

  @NotNull
  DialogWrapper createDialog(@NotNull OCNewFileActionBase.CreateFileDialogBase peer,
                             @Nullable PsiDirectory selectedDir,
                             @Nullable DataContext dataContext);

  void setProperties(@Nullable DialogWrapper dialogWrapper, Properties properties, @Nullable PsiFile sampleFile, Project project);

  void doCreateFiles(@NotNull Project project,
                     @NotNull PsiDirectory directory,
                     String @NotNull [] fileNames,
                     PsiFile @NotNull [] resultElements,
                     @Nullable DialogWrapper dialog,
                     @Nullable PsiFile sampleFile);
}
