// Stand-in for the host platform's PsiDirectoryImpl: the PSI of a directory on disk, as PsiManager.findDirectory gives it.
package com.intellij.psi.impl.file;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;

public class PsiDirectoryImpl extends PsiElementBase implements PsiDirectory {
  private final PsiManager myManager;
  private final VirtualFile myFile;

  public PsiDirectoryImpl(@NotNull PsiManager manager, @NotNull VirtualFile file) {
    myManager = manager;
    myFile = file;
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myFile;
  }

  @Override
  public @NotNull String getName() {
    return myFile.getName();
  }

  @Override
  public @NotNull Project getProject() {
    return myManager.getProject();
  }

  @Override
  public PsiManager getManager() {
    return myManager;
  }

  @Override
  public boolean isValid() {
    return myFile.isValid();
  }

  @Override
  public @Nullable PsiDirectory getParent() {
    VirtualFile parent = myFile.getParent();
    return parent == null ? null : myManager.findDirectory(parent);
  }

  @Override
  public @Nullable PsiFile findFile(@NotNull String name) {
    VirtualFile child = myFile.findChild(name);
    return child == null || child.isDirectory() ? null : myManager.findFile(child);
  }

  @Override
  public @Nullable PsiDirectory findSubdirectory(@NotNull String name) {
    VirtualFile child = myFile.findChild(name);
    return child == null || !child.isDirectory() ? null : myManager.findDirectory(child);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull String name) throws IncorrectOperationException {
    // Only an existing child of that name stops the file here; the platform's class also checks
    // that the directory can be written.
    checkCreateSubdirectory(name);
    try {
      PsiFile file = myManager.findFile(myFile.createChildData(this, name));
      if (file == null) throw new IncorrectOperationException("Cannot create file " + name);
      return file;
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
  }

  @Override
  public @NotNull PsiDirectory createSubdirectory(@NotNull String name) throws IncorrectOperationException {
    checkCreateSubdirectory(name);
    try {
      // The directory is made on disk through java.nio, and the local file system is then
      // refreshed to find it, where the platform's class creates it through the virtual file
      // system.
      VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.createDirectory(myFile.toNioPath().resolve(name)));
      PsiDirectory result = dir == null ? null : myManager.findDirectory(dir);
      if (result == null) throw new IncorrectOperationException("Cannot create directory " + name);
      return result;
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
  }

  /** A file or directory of that name must not be there yet. */
  @Override
  public void checkCreateSubdirectory(@NotNull String name) throws IncorrectOperationException {
    // Only the existence of a child is checked, while the platform's check also fails when the
    // directory cannot be written.
    if (myFile.findChild(name) != null) throw new IncorrectOperationException("'" + name + "' already exists in " + myFile.getPath());
  }

  @Override
  public void checkSetName(String name) throws IncorrectOperationException {
    PsiDirectory parent = getParent();
    if (parent != null && !name.equals(getName())) parent.checkCreateSubdirectory(name);
  }

  @Override
  public boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
    for (VirtualFile child : myFile.getChildren()) {
      PsiFileSystemItem item = child.isDirectory() ? myManager.findDirectory(child) : myManager.findFile(child);
      if (item != null && !processor.execute(item)) return false;
    }
    return true;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiDirectoryImpl other && other.myFile.equals(myFile) && other.myManager.getProject() == myManager.getProject();
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }

  @Override
  public String toString() {
    return "PsiDirectory:" + myFile.getPath();
  }
}
