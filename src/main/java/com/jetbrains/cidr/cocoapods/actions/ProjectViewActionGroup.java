/*
 * Shows or hides a project-view action group based on the current selection. The group is enabled
 * only for a single selected item that is a Podfile. That item can be an Xcode file reference that
 * resolves to a pod file, or a Ruby PSI file of the CocoaPods file type. The group also appears
 * when the single item is the project's main Xcode group.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.cocoapods.CocoaPodsFileType;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;

public class ProjectViewActionGroup extends DefaultActionGroup {
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable(e));
  }

  private static boolean isAvailable(@NotNull AnActionEvent e) {
    Object[] items = e.getData(PlatformDataKeys.SELECTED_ITEMS);
    // Selecting zero items or more than one always hides the group.
    if (items == null || items.length != 1) {
      return false;
    }
    Object first = items[0];
    if (first instanceof PBXFileReference) {
      // The reference is resolved to a real file first, because isPodFile checks the file and not
      // the project model entry.
      VirtualFile file = ((PBXFileReference)first).findFile();
      return CocoaPodsUtils.isPodFile(file);
    }
    if (first instanceof RFile) {
      // The virtual file can be null, for example for a file that exists only in memory, so it is
      // checked before the type test.
      VirtualFile file = ((PsiFile)first).getVirtualFile();
      return file != null && FileTypeRegistry.getInstance().isFileOfType(file, CocoaPodsFileType.FILE_TYPE);
    }
    if (first instanceof PBXGroup) {
      return ((PBXGroup)first).isMainGroup();
    }
    return false;
  }
}
