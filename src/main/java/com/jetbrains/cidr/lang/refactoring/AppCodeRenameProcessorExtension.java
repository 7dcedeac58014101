/*
 * Extends renaming for Xcode projects in two ways. Usages found inside Core Data model files are
 * skipped as non-code usages. When a renamed file sits in a variant group, each sibling variant is
 * handed to the processor with the new root name, so the variants are renamed together. Siblings
 * are found through XcodeMetaData's references to the file, and nothing is found when the file has
 * no virtual file or the metadata is not initialized.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.cidr.coredata.CoreDataModelFileType;
import com.jetbrains.cidr.lang.refactoring.rename.OCRenameFileProcessor;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXVariantGroup;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import org.jetbrains.annotations.NotNull;

public class AppCodeRenameProcessorExtension implements OCRenameProcessorExtension {
  public boolean skipNonCodeUsage(@NotNull PsiNamedElement elementToRename, @NotNull UsageInfo usageInfo) {
    PsiElement element = usageInfo.getElement();
    // A usage with no element is not skipped.
    return element != null && CoreDataModelFileType.isCoreDataModelFile(element.getContainingFile().getVirtualFile());
  }

  public void findExtraVariants(@NotNull PsiFileSystemItem variant,
                                @NotNull String newRootName,
                                @NotNull OCRenameFileProcessor.VariantProcessor variantProcessor) {
    VirtualFile virtualFile = variant.getVirtualFile();
    if (virtualFile == null) {
      return;
    }

    XcodeMetaData metaData = XcodeMetaData.getInstance(variant.getProject());
    // While the Xcode metadata is not initialized, no extra variants are reported.
    if (!metaData.isInitialized()) {
      return;
    }

    // A file can have several references, and each one whose parent is a variant group contributes
    // its siblings.
    for (PBXReference ref : metaData.findAllReferences(virtualFile)) {
      PBXGroup parent = ref.getParent();
      if (parent instanceof PBXVariantGroup) {
        for (PBXReference child : parent.getChildren()) {
          PsiFileSystemItem childPsi = child.findPsiElement();
          // Skips children that do not resolve, the renamed variant itself, and PSI that is no
          // longer valid.
          if (childPsi == null || variant.equals(childPsi) || !childPsi.isValid()) {
            continue;
          }
          variantProcessor.processVariant(childPsi, newRootName);
        }
      }
    }
  }
}
