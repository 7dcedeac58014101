/*
 * Picks icons for files and directories by name and by executability, without needing indexes. The
 * name is first looked up as a known platform file type and checked in the order framework,
 * library, application, executable, so a type with several flags gets the first match. Failing
 * that, a regular file with no extension that the local file system reports as executable gets the
 * generic file icon. All other elements yield null so other providers can decide.
 */
package com.jetbrains.cidr;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IconProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;

import icons.AppcodeIcons;
import icons.CidrProjectModelIcons;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class AppCodeIconProvider extends IconProvider implements DumbAware {
  @Override
  public Icon getIcon(@NotNull PsiElement element, final int flags) {
    if (element instanceof PsiFileSystemItem) {
      final PsiFileSystemItem fsElement = (PsiFileSystemItem)element;
      final AppleFileType appleType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fsElement.getName());
      if (appleType != null) {
        if (appleType.isFrameworkWrapper()) return CidrProjectModelIcons.Framework;
        if (appleType.isLibrary()) return AppcodeIcons.Library;
        if (appleType.isApplication()) return AppcodeIcons.Application;
        if (appleType.isExecutable()) return AllIcons.FileTypes.Any_type;
      }

      VirtualFile file = fsElement.getVirtualFile();
      if (file != null && !file.isDirectory() && file.getExtension() == null && new File(file.getPath()).canExecute()) {
        return AllIcons.FileTypes.Any_type;
      }
    }

    return null;
  }
}
