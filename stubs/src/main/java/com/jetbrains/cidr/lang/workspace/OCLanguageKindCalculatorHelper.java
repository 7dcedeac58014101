// Stand-in for the C-family language engine's OCLanguageKindCalculatorHelper: a build system's say on the language of a file.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCLanguageKindCalculatorHelper {
  /** The language the build system sets for the file, else null. */
  @Nullable OCLanguageKind getSpecifiedLanguage(@NotNull Project project, @NotNull VirtualFile file);

  /** The language the build system gives files of that name, else null. */
  @Nullable OCLanguageKind getLanguageByExtension(@NotNull Project project, @NotNull String name);
}
