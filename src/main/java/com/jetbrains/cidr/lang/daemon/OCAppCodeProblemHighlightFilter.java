/*
 * Decides whether problem highlighting runs on a file. Objective-C and strings files are checked
 * first and always pass, Core Data model files are then turned away, and any other file passes
 * unless its name maps to an Apple file type that is not text or is a plist.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.coredata.CoreDataModelFileType;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCStringsFile;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;

import org.jetbrains.annotations.NotNull;

public class OCAppCodeProblemHighlightFilter extends ProblemHighlightFilter {

  @Override
  public boolean shouldHighlight(@NotNull PsiFile file) {
    if (file instanceof OCFile || file instanceof OCStringsFile) {
      return true;
    }

    final VirtualFile virtualFile = file.getVirtualFile();

    if (virtualFile != null && CoreDataModelFileType.isCoreDataModelFile(virtualFile)) {
      return false;
    }

    final String fileName = file.getName();

    final AppleFileType appleFileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);

    // A name with no known Apple file type gives null and is highlighted. Because && binds tighter
    // than ||, a plist type is rejected even though it is text.
    return appleFileType == null || appleFileType.isTextFile() && !appleFileType.isPlist();
  }
}
