/*
 * Adapts the generic copy-files refactoring to Xcode project groups. Virtual groups are skipped as
 * copy sources. The names of the targets that own copied file references are collected into a set.
 * New files are registered in the destination group and its project file through the add-files
 * action. Group and path handling is supplied by AppCodeCopyMoveHelper.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.actions.OCAddFilesToProjectAction;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;
import com.jetbrains.cidr.lang.refactoring.move.handlers.OCCopyFilesHandlerDelegate;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AppCodeCopyFilesHandlerDelegate
  extends OCCopyFilesHandlerDelegate<PBXProjectFileManipulator, PBXReference, PBXGroup, PBXProjectFile> {
  @Override
  protected boolean skipElement(final @Nullable PsiElement element) {
    // Only virtual groups are skipped. Other groups and any non-group element pass through.
    return element instanceof PbxGroupPsiElement &&
           ((PbxGroupPsiElement)element).getGroup().isVirtual();
  }

  @Override
  protected void addFiles(final PsiDirectory targetDir,
                          final PBXGroup targetRef,
                          final List<VirtualFile> newFiles, final Set<String> targets) {

    // The collected target names go in as a new list, so the new files are added to the same
    // targets the sources belonged to.
    OCAddFilesToProjectAction.addFiles(newFiles, targetRef.getFile(), targetDir, targetRef, new ArrayList<>(targets), targetDir.getProject(),
                                 false);
  }

  @Override
  protected void addTargets(final Set<String> targets, final PBXReference ref) {
    // Groups contribute no targets. Only file references have target membership here, and the set
    // keeps each target name once even if several files share it.
    if (ref instanceof PBXFileReference) {
      for (PBXTarget target : ref.findTargets(null)) {
        targets.add(target.getName());
      }
    }
  }

  @Override
  protected OCCopyMoveProcessor.Helper<PBXProjectFileManipulator, PBXReference, PBXGroup, PBXProjectFile> getHelper() {
    return new AppCodeCopyMoveHelper();
  }
}
