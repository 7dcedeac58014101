/*
 * Wraps a directory as a navigation item that opens in an external application rather than the
 * editor. Name, presentation and target element come from the wrapped PsiDirectory. Navigation is
 * offered only for files of the nib or XCDataModel file types, and source navigation never is.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.PsiElementNavigationItem;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.INativeFileType;
import com.intellij.openapi.fileTypes.NativeFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.coredata.XCDataModelFileType;
import com.jetbrains.cidr.xib.NibFileType;

public class PackageNavigationItem implements PsiElementNavigationItem {
  private final PsiDirectory delegate;

  private static final FileType[] FILTER_TYPES_TO_DELEGATE_TO_XCODE = {
    NibFileType.INSTANCE,
    XCDataModelFileType.INSTANCE
  };

  public PackageNavigationItem(PsiDirectory delegate) {
    this.delegate = delegate;
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public ItemPresentation getPresentation() {
    return delegate.getPresentation();
  }

  @Override
  public PsiElement getTargetElement() {
    return delegate;
  }

  @Override
  public void navigate(boolean requestFocus) {
    final VirtualFile virtualFile = delegate.getVirtualFile();
    FileType fileType = virtualFile.getFileType();
    // A native file type opens the file through its own associated-application handling for the
    // project; any other type falls back to the system's default application for the file.
    if (fileType instanceof INativeFileType) {
      ((INativeFileType)fileType).openFileInAssociatedApplication(delegate.getProject(), virtualFile);
    } else {
      NativeFileType.openAssociatedApplication(virtualFile);
    }
  }

  @Override
  public boolean canNavigate() {
    VirtualFile virtualFile = delegate.getVirtualFile();
    // The method returns true at the first listed type that matches; if no type matches, the item
    // is not navigable.
    for (FileType fileType : FILTER_TYPES_TO_DELEGATE_TO_XCODE) {
      if (FileTypeManager.getInstance().isFileOfType(virtualFile, fileType)) return true;
    }
    return false;
  }

  @Override
  public boolean canNavigateToSource() {
    return false;
  }
}
