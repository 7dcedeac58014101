/*
 * Creates a file from a template through the shared handler, then registers the new file in Xcode
 * projects. When the target directory is a group element, the file goes into that group. Otherwise
 * each project containing the directory receives it in the group that best matches the directory.
 * Targets are borrowed from a sibling file in the group.
 */
package com.jetbrains.cidr.actions.newFile;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.actions.newFile.CidrCreateFromTemplateHandler;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeCreateFromTemplateHandler extends CidrCreateFromTemplateHandler {

  @NotNull
  @Override
  public PsiElement createFromTemplate(@NotNull Project project,
                                       @NotNull PsiDirectory directory,
                                       String fileName,
                                       @NotNull FileTemplate template,
                                       @NotNull String templateText,
                                       @NotNull Map<String, Object> props) throws IncorrectOperationException {
    final PsiElement element = super.createFromTemplate(project, directory, fileName, template, templateText, props);
    // Results that are not files, or files without a virtual file, are returned without any
    // project change.
    if (!(element instanceof PsiFile)) return element;
    final VirtualFile virtualFile = ((PsiFile)element).getVirtualFile();
    if (virtualFile == null) return element;

    if (directory instanceof PbxGroupPsiElement) {
      addToGroup(virtualFile, ((PbxGroupPsiElement)directory).getGroup());
    }
    else {
      final VirtualFile parent = directory.getVirtualFile();
      // A directory can belong to several projects. The file is added once per project that has a
      // matching group and skipped in the others.
      for (PBXProjectFile projectFile : XcodeMetaData.getInstance(project).findAllContainingProjects(parent)) {
        final PBXGroup parentRef = findBestGroup(projectFile, parent);
        if (parentRef != null) {
          addToGroup(virtualFile, parentRef);
        }
      }
    }
    return element;
  }

  /**
   * Targets come from the first child file reference with a non-empty target list. For children
   * [subgroup, a.h with no targets, b.m in App], b.m's targets are used. If no child has targets,
   * the file is added with an empty target array.
   */
  private static void addToGroup(@NotNull VirtualFile file, @NotNull PBXGroup group) {
    List<PBXTarget> targetList = Collections.emptyList();
    for (PBXReference child : group.getChildren()) {
      if (!(child instanceof PBXFileReference)) continue;
      targetList = child.findTargets(null);
      if (!targetList.isEmpty()) break;
    }
    // The group's own project file supplies the manipulator, so the change lands in the project
    // that owns the group.
    group.getFile().getManipulator().addFile(file.getPath(), targetList.toArray(PBXTarget.EMPTY_ARRAY), group, false);
  }

  /**
   * The first group seen is kept, and any later non-virtual group replaces it. For [V1, V2] the
   * result is V1, for [V1, N1, N2] it is N2, and for [N1, V1] it is N1. It returns null when no
   * reference is a group.
   */
  @Nullable
  private static PBXGroup findBestGroup(@NotNull final PBXProjectFile project, @NotNull final VirtualFile file) {
    final List<PBXReference> references = project.findReferences(file);
    PBXGroup result = null;
    for (PBXReference ref : references) {
      if ((ref instanceof PBXGroup) && (result == null || !ref.isVirtual())) {
        result = (PBXGroup)ref;
      }
    }
    return result;
  }


}
