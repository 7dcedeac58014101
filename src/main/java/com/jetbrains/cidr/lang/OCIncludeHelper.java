package com.jetbrains.cidr.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

/**
 * Tells include completion and resolve about the headers a build system knows: which items to hide from
 * completion, and the framework a file belongs to.
 */
public interface OCIncludeHelper {
  ExtensionPointName<OCIncludeHelper> EP_NAME = ExtensionPointName.create("cidr.lang.includeHelper");

  @NotNull
  OCIncludeHelpers.ShowInCompletion showInCompletion(@NotNull PsiFileSystemItem item);

  /** Hands the framework containing the file to the processor; false when the processor stopped. */
  boolean processContainingFramework(@NotNull Project project, @NotNull VirtualFile forFile, @NotNull Processor<PsiFileSystemItem> processor);
}
