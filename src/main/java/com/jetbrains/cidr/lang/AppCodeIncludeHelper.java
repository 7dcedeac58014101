/*
 * Adds Xcode knowledge to include handling. It hides wrapper-folder directories from include
 * completion and hands the processor the workspace framework that contains a file. Both lookups go
 * through shared singletons: the Apple file type manager and the project's Xcode metadata.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import org.jetbrains.annotations.NotNull;

public class AppCodeIncludeHelper implements OCIncludeHelper{
  @Override
  public OCIncludeHelpers.ShowInCompletion showInCompletion(@NotNull PsiFileSystemItem item) {
    if (item instanceof PsiDirectory) {
      AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByFilename(item.getName());
      // A directory is hidden only when its name resolves to an Apple file type flagged as a
      // wrapper folder; other directories and all non-directories get the default.
      if (type != null && type.isWrapperFolder()) {
        return OCIncludeHelpers.ShowInCompletion.DON_NOT_SHOW;
      }
    }
    return OCIncludeHelpers.ShowInCompletion.DEFAULT;
  }

  @Override
  public boolean processContainingFramework(@NotNull Project project, @NotNull VirtualFile forFile, @NotNull Processor<PsiFileSystemItem> processor) {
    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    // True means processing may go on. With uninitialized metadata or no containing framework the
    // processor is never called; otherwise the processor's own result is returned.
    if (!metaData.isInitialized()) return true;

    AppleFramework localFramework = metaData.findContainingWorkspaceFramework(forFile);
    if(localFramework != null){
      return processor.process(localFramework);
    }
    return true;
  }
}
