// Stand-in for the host platform's CreateDirectoryOrPackageHandler: checks a new directory name and makes the directories it names under a parent.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;
import java.util.List;

public class CreateDirectoryOrPackageHandler implements InputValidatorEx {
  private final @Nullable PsiDirectory myDirectory;
  private final @NotNull String myDelimiters;
  private @Nullable PsiFileSystemItem myCreatedElement;

  /**
   * Only the parent and the delimiters are kept. The project, isDirectory and dialogParent are
   * ignored, so every name part becomes a plain directory. The platform class uses isDirectory to
   * handle packages.
   */
  public CreateDirectoryOrPackageHandler(@Nullable Project project, @Nullable PsiDirectory directory, boolean isDirectory,
                                         @NotNull String delimiters, @Nullable Component dialogParent) {
    myDirectory = directory;
    myDelimiters = delimiters;
  }

  @Override
  public @Nullable String getErrorText(String inputString) {
    if (inputString == null || StringUtil.isEmptyOrSpaces(inputString)) return "Name is empty";
    if (myDirectory == null) return "No parent directory";
    PsiDirectory current = myDirectory;
    for (String part : names(inputString)) {
      if (current == null) return null;
      if (current.findFile(part) != null) return "A file named '" + part + "' already exists";
      current = current.findSubdirectory(part);
    }
    return current != null ? "Directory '" + inputString + "' already exists" : null;
  }

  @Override
  public boolean canClose(String inputString) {
    if (!checkInput(inputString)) return false;
    PsiDirectory current = myDirectory;
    try {
      for (String part : names(inputString)) {
        PsiDirectory existing = current.findSubdirectory(part);
        current = existing != null ? existing : current.createSubdirectory(part);
      }
    }
    catch (IncorrectOperationException e) {
      // A failed creation only returns false here, whereas the platform class also reports the
      // error to the user.
      return false;
    }
    myCreatedElement = current;
    return true;
  }

  /** The names of the nested directories: the input cut at every delimiter character. */
  private @NotNull List<String> names(@NotNull String inputString) {
    return java.util.Arrays.stream(inputString.split("[" + java.util.regex.Pattern.quote(myDelimiters) + "]"))
      .map(String::trim).filter(part -> !part.isEmpty()).toList();
  }

  public @Nullable PsiFileSystemItem getCreatedElement() {
    return myCreatedElement;
  }
}
