/*
 * Disables the code formatter for Interface Builder documents, binary property lists and anything
 * inside Xcode project, workspace or intent definition bundles. Other files, and elements outside
 * any file, may be formatted.
 */
package com.jetbrains.cidr;

import com.intellij.lang.LanguageFormattingRestriction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.fileTypes.XcodeIntentDefinitionFileType;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.xcode.plist.PlistBinaryFileType;
import com.jetbrains.cidr.xib.StoryboardFileType;
import com.jetbrains.cidr.xib.XibFileType;

import org.jetbrains.annotations.NotNull;

public class OCFormattingRestriction implements LanguageFormattingRestriction {
  @Override
  public boolean isFormatterAllowed(@NotNull PsiElement context) {
    PsiFile containingFile = context.getContainingFile();
    FileType fileType = containingFile == null ? null : containingFile.getFileType();

    // An element with no containing file is not restricted.
    if (containingFile == null) return true;
    if (fileType == XibFileType.INSTANCE || fileType == StoryboardFileType.INSTANCE || fileType == PlistBinaryFileType.INSTANCE) return false;

    // Files inside Xcode project, workspace or intent definition bundles are not formatted
    for (VirtualFile file = containingFile.getVirtualFile(); file != null; file = file.getParent()) {
      // The walk starts at the file itself and climbs through its parents. For project.pbxproj
      // under App.xcodeproj, reaching App.xcodeproj with the Xcode project type returns false.
      fileType = file.getFileType();
      if (fileType == XcodeProjFileType.INSTANCE ||
          fileType == XcodeWorkspaceFileType.INSTANCE ||
          fileType == XcodeIntentDefinitionFileType.INSTANCE) {
        return false;
      }
    }
    return true;
  }
}
