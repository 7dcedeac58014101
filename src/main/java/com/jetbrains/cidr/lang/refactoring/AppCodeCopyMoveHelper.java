/*
 * Provides the Xcode-specific operations the copy/move processor calls on groups, references and
 * project files. A group element is unpacked into its group and owning project file. Source and
 * target groups are then checked so that a group is never moved into itself and composite groups
 * are rejected as destinations. Changes go through a manipulator taken from the target project
 * file, and completeManipulation fires the notifications queued during the operation.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeCopyMoveHelper implements OCCopyMoveProcessor.Helper<PBXProjectFileManipulator, PBXReference, PBXGroup, PBXProjectFile> {
  @Override
  public boolean isGroupElement(final PsiElement targetContainer) {
    return targetContainer instanceof PbxGroupPsiElement;
  }

  @Override
  public Pair<PBXGroup, PBXProjectFile> takeFromGroupElement(final PsiElement element) {
    // The cast requires that isGroupElement returned true for this element; any other element
    // throws ClassCastException.
    final PBXGroup group = ((PbxGroupPsiElement)element).getGroup();
    return Pair.create(group, group.getFile());
  }

  @Override
  public @Nullable PsiDirectory targetDirectoryFor(final PsiElement element) {
    if (element instanceof PbxGroupPsiElement) {
      return ((PbxGroupPsiElement)element).getDirectoryPsiElement();
    }
    if (element instanceof PsiDirectory) {
      return (PsiDirectory)element;
    }
    return null;
  }

  @Override
  public @Nullable PBXReference getSourceRefFromGroupElement(final PsiElement element, PBXGroup targetGroup) {
    final PBXGroup group = ((PbxGroupPsiElement)element).getGroup();
    if (group.isMainGroup()) {
      return null; // the main group is never a source
    }
    // Walks from the target up through its parents. Example: source A with target A/B/C checks C,
    // then B, then A, matches and returns null.
    while (targetGroup != null) {
      if (Comparing.equal(group, targetGroup)) {
        return null; // the target lies inside the source group
      }

      targetGroup = targetGroup.getParent();
    }
    return group;
  }

  @Override
  public PBXProjectFileManipulator getManipulator(final PBXProjectFile targetProjectFile) {
    // Changes made through this manipulator keep their notifications pending until
    // completeManipulation is called.
    return targetProjectFile.getManipulator(false);
  }

  @Override
  public void completeManipulation(final @NotNull PBXProjectFileManipulator manipulator) {
    manipulator.firePendingNotifications();
  }

  @Override
  public Collection<PBXReference> findReferences(final VirtualFile virtualFile, final PBXProjectFile project) {
    return project.findReferences(virtualFile);
  }

  @Override
  public boolean areFromSameParent(final PBXReference reference, final PBXReference associatedReference) {
    return Comparing.equal(reference.getParent(), associatedReference.getParent());
  }

  @Override
  public @Nullable PBXProjectFile getProjectFile(final Project project, final VirtualFile directoryFile) {
    return XcodeMetaData.getInstance(project).findContainingProject(directoryFile);
  }

  @Override
  public @Nullable PBXGroup getTargetGroup(final Collection<PBXReference> references, final PBXReference targetRef) {
    PBXReference ref = targetRef;
    // The first group among the references wins. If there is none, targetRef is used, and null
    // results when that is not a group either.
    for (PBXReference r : references) {
      if (r instanceof PBXGroup) {
        ref = r;
        break;
      }
    }
    return ref instanceof PBXGroup ? (PBXGroup)ref : null;
  }

  @Override
  public boolean badTargetGroup(final PBXGroup targetGroup) {
    // A null result from getTargetGroup and composite groups both count as unusable destinations.
    return targetGroup == null || targetGroup instanceof PBXCompositeGroup;
  }
}
