package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;

import java.io.File;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

// Traverses the contents of the project base path directory to find .clang-tidy files and C++20 module files
// Also visits the files directly inside each of its parent directories (without descending into subdirectories)
public class ScanFileSystemEvent extends ClangScanEvent {
  private final Logger LOG = Logger.getInstance(ScanFileSystemEvent.class);

  public ScanFileSystemEvent(@NotNull Project project) {
    super(project);
  }

  @Override
  public void doScan() {
    String basePath = myProject.getBasePath();
    if (StringUtil.isEmpty(basePath)) return;

    // Clearing before a full walk means files deleted since the last scan drop out; the walk
    // re-adds every one it still finds.
    myClangTidyFilesState.clearClangTidyFiles();
    traverseFiles(new File(basePath));
    // The module map is rewritten once, after the whole walk.
    if (CppModulesStateUtil.areCpp20ModulesEnabled()) CppModulesStateUtil.updateModuleMap(myModulesState, myProject);
    CommonClangTidyUtil.dumpClangTidyFiles(myClangTidyFilesState, LOG);
  }

  private void traverseFiles(@NotNull File baseDir) {
    Processor<File> visitor = file -> {
      // Returning false stops the entire traversal, because every level of
      // visitFilesIgnoringSymlinks passes false up.
      if (myProject.isDisposed()) {
        return false;
      }
      processPossibleModuleFile(file);
      processPossibleClangTidyFile(file);
      return true;
    };

    // we need to ignore symlinks to avoid loops and VERY deep traversal in symlinked subtrees
    if (!visitFilesIgnoringSymlinks(baseDir, visitor, true)) return;
    // Each parent up to the filesystem root is visited without recursion: the directory itself and
    // the files directly inside it. A rejection ends the walk.
    for (File file = baseDir.getParentFile(); file != null; file = file.getParentFile()) {
      if (!visitFilesIgnoringSymlinks(file, visitor, false)) return;
    }
  }

  private void processPossibleModuleFile(@NotNull File file) {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return;
    if (!CppModulesStateUtil.isCpp20ModuleFile(file.getName())) return;
    // Paths already recorded are left as they are.
    if (myModulesState.hasCppModule(file.getPath())) return;

    CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, file);
  }

  private void processPossibleClangTidyFile(@NotNull File file) {
    if (CommonClangTidyUtil.isClangTidyFile(file)) {
      myClangTidyFilesState.addClangTidyFile(file);
    }
  }

  /**
   * Visits root itself before its children and returns false as soon as the visitor rejects
   * anything. A null listFiles, for a non-directory or unreadable root, counts as success.
   */
  private static boolean visitFilesIgnoringSymlinks(@NotNull File root, @NotNull Processor<? super File> visitor, boolean recursive) {
    if (!visitor.process(root)) return false;
    File[] files = root.listFiles();
    if (files == null) {
      return true;
    }

    for (File file : files) {
      if (file.isFile()) {
        if (!visitor.process(file)) return false;
      }
      else if (file.isDirectory() && recursive && !Files.isSymbolicLink(file.toPath())) {
        if (!visitFilesIgnoringSymlinks(file, visitor, true)) return false;
      }
    }
    return true;
  }
}
