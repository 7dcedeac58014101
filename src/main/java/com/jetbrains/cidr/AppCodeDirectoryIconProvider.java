/*
 * Chooses icons for directories without needing indexes, so it also works in dumb mode. A
 * directory that is the base directory of any loaded project gets the project icon. Otherwise an
 * excluded directory gets the excluded icon, and then the directory's file type icon is used
 * unless the type is unknown. Other elements, and directories matching none of these, return null
 * so other providers can decide.
 */
package com.jetbrains.cidr;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IconProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.file.SourceRootIconProvider;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeDirectoryIconProvider extends IconProvider implements DumbAware {
  @Override
  @Nullable
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PsiDirectory) {
      VirtualFile dir = ((PsiDirectory)element).getVirtualFile();
      for (PBXProjectFile each : XcodeMetaData.getInstance(element.getProject()).getAllProjects()) {
        if (each.getBaseDir().equals(dir)) {
          return AllIcons.Nodes.IdeaProject;
        }
      }
      Icon icon = SourceRootIconProvider.getIconIfExcluded(element.getProject(), dir);
      if (icon != null) return icon;

      final FileType type = dir.getFileType();
      icon = type == UnknownFileType.INSTANCE ? null : type.getIcon();
      if (icon != null) return icon;
    }

    return null;
  }
}
