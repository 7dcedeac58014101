/*
 * Fills in the icon and name for an Xcode model object or a virtual file, and maps such an object
 * to the file it stands for. getPresentation tries the types in a fixed order and uses the first
 * one that matches.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XcodeIconUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How items of an Xcode project (project files, groups, targets, file references) are shown: their
 * icon and name; a reference whose file is missing is shown as an error.
 */
public final class XcodeProjectItemPresenter {
  /**
   * Holds only static helpers and is never instantiated.
   */
  private XcodeProjectItemPresenter() {
  }

  public static void getPresentation(@NotNull Project project, @NotNull PresentationData presentation, @Nullable Object value) {
    // Clearing first keeps repeated calls from appending names. For a value of no listed type,
    // including null, the text stays empty and the icon is left as it was.
    presentation.clearText();
    if (value instanceof PBXProjectFile file) {
      presentation.setIcon(XcodeIconUtil.getIcon(file, 0));
      presentation.addText(file.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    else if (value instanceof PBXGroup group) {
      presentation.setIcon(XcodeIconUtil.getIcon(group, 0));
      // String.valueOf turns a null display name into the text "null" instead of throwing.
      presentation.addText(String.valueOf(group.getDisplayName()), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    else if (value instanceof PBXTarget target) {
      presentation.setIcon(XcodeIconUtil.getIcon(target));
      presentation.addText(target.getDisplayName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    else if (value instanceof PBXReference reference) {
      VirtualFile file = reference.findFile();
      // A reference whose file cannot be found gets no icon.
      presentation.setIcon(file == null ? null : file.getFileType().getIcon());
      // The name is shown in error style only when the file is missing and the reference is not a
      // product reference; a missing product file is shown normally.
      presentation.addText(String.valueOf(reference.getDisplayName()),
                           file == null && !reference.isProductReference() ? SimpleTextAttributes.ERROR_ATTRIBUTES
                                                                           : SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    else if (value instanceof VirtualFile file) {
      presentation.setIcon(file.getFileType().getIcon());
      presentation.addText(file.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
  }

  /**
   * The file an item stands for: the project file's .xcodeproj, a reference's file; else null.
   */
  @Nullable
  public static VirtualFile getVirtualFile(@NotNull Object value) {
    // A project file maps to its .xcodeproj and a reference to whatever findFile returns, which
    // may be null.
    if (value instanceof PBXProjectFile file) return file.getXcodeProjFile();
    if (value instanceof PBXReference reference) return reference.findFile();
    return value instanceof VirtualFile file ? file : null;
  }
}
