package com.jetbrains.cidr.cpp.cmake.model;

import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Comparator;

/**
 * Orders targets for the model: those the top-level CMakeLists.txt defines first, then by the path of the file that
 * defines them, then by name.
 */
public final class CMakeTargetInfoComparator implements Comparator<CMakeProfileTargetInfo> {
  private final @NotNull File myTopLevelCMakeLists;

  public CMakeTargetInfoComparator(@NotNull File topLevelCMakeLists) {
    myTopLevelCMakeLists = topLevelCMakeLists;
  }

  @Override
  public int compare(CMakeProfileTargetInfo o1, CMakeProfileTargetInfo o2) {
    boolean top1 = FileUtil.filesEqual(myTopLevelCMakeLists, o1.cmakeFile);
    boolean top2 = FileUtil.filesEqual(myTopLevelCMakeLists, o2.cmakeFile);
    if (top1 != top2) return top1 ? -1 : 1;
    int byFile = FileUtil.comparePaths(o1.cmakeFile.getPath(), o2.cmakeFile.getPath());
    if (byFile != 0) return byFile;
    return o1.targetName.compareTo(o2.targetName);
  }
}
