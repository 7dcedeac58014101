package com.jetbrains.cmake;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PsiTestUtil;
import com.jetbrains.cidr.CidrCodeInsightFixtureAdapter;
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture;

import org.jetbrains.annotations.NotNull;

public class CMakeCodeInsightFixtureAdapter extends CidrCodeInsightFixtureAdapter<CMakeProjectFixture> {

  public CMakeCodeInsightFixtureAdapter(@NotNull CMakeProjectFixture projectFixture) {
    super(projectFixture);
  }

  @Override
  public void addFileToProject(@NotNull final VirtualFile file) {
    // Only files of CMakeListsFileType become source roots of the fixture module; any other file
    // type is added by the base adapter.
    if (FileTypeRegistry.getInstance().isFileOfType(file, CMakeListsFileType.INSTANCE)) {
      PsiTestUtil.addSourceRoot(myProjectFixture.getModule(), file);
    }
    else {
      super.addFileToProject(file);
    }
  }

  @Override
  public void removeFileFromProject(@NotNull final VirtualFile file) {
    // Mirrors addFileToProject: only CMakeLists files are removed as source roots, so other files
    // are removed by the base adapter.
    if (FileTypeRegistry.getInstance().isFileOfType(file, CMakeListsFileType.INSTANCE)) {
      PsiTestUtil.removeSourceRoot(myProjectFixture.getModule(), file);
    }
    else {
      super.removeFileFromProject(file);
    }
  }
}
