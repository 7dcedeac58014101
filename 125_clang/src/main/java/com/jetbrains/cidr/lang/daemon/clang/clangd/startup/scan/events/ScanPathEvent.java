package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.CppModulesStateUtil;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

// Scans an event that occurred in the FS and changed one or more files in it and updates the state for clang-tidy/C++20 modules data
public class ScanPathEvent extends ClangScanEvent {
  private final VFileEvent myEvent;

  public ScanPathEvent(@NotNull VFileEvent event, @NotNull Project project) {
    super(project);
    myEvent = event;
  }

  @Override
  public void doScan() {
    // Events without a file are ignored.
    VirtualFile file = myEvent.getFile();
    if (file == null) return;

    boolean hasChangesInCppModulesState = false;
    // delete event
    if (myEvent instanceof VFileDeleteEvent) {
      // For a delete the file's current path is also the path being removed.
      hasChangesInCppModulesState = processFileOrDirectoryRemove(file.getPath(), file.isDirectory());
    }
    // move event
    else if (myEvent instanceof VFileMoveEvent) {
      String oldPath = ((VFileMoveEvent)myEvent).getOldPath();
      hasChangesInCppModulesState = processFileOrDirectoryMove(oldPath, file);
    }
    // name edit event
    else if (myEvent instanceof VFilePropertyChangeEvent) {
      // A property change that keeps the same path changes nothing tracked here.
      if (((VFilePropertyChangeEvent)myEvent).getOldPath().equals(file.getPath())) return;

      if (((VFilePropertyChangeEvent)myEvent).getPropertyName().equals("name")) {
        String oldPath = ((VFilePropertyChangeEvent)myEvent).getOldPath();
        hasChangesInCppModulesState = processFileOrDirectoryMove(oldPath, file);
      }
    }
    // create event
    else if (myEvent instanceof VFileCreateEvent) {
      hasChangesInCppModulesState = processFileOrDirectoryAdd(file);
    }
    // copy event
    else if (myEvent instanceof VFileCopyEvent) {
      // Without a created copy there is nothing to add.
      VirtualFile copy = ((VFileCopyEvent)myEvent).findCreatedFile();
      if (copy == null) return;
      hasChangesInCppModulesState = processFileOrDirectoryAdd(copy);
    }

    // The module map is rewritten only when modules data actually changed.
    if (hasChangesInCppModulesState) CppModulesStateUtil.updateModuleMap(myModulesState, myProject);
  }

  // returns 'true' if any changes to C++20 modules data were made
  private boolean processFileOrDirectoryRemove(@NotNull String oldPath, boolean isDirectory) {
    tryDeleteClangTidyFiles(oldPath, isDirectory);
    return tryDeleteCppModules(oldPath, isDirectory);
  }

  // returns 'true' if any changes to C++20 modules data were made
  private boolean processFileOrDirectoryAdd(@NotNull VirtualFile file) {
    // A file that is no longer valid is skipped and reports no change.
    if (!file.isValid()) {
      return false;
    }
    if (!file.isDirectory()) {
      tryAddClangTidyFile(file);
      return tryAddCppModule(file);
    }

    // Ref holds the flag because the anonymous visitor can only capture effectively final locals.
    Ref<Boolean> hasChangesRef = Ref.create(false);
    VfsUtilCore.visitChildrenRecursively(file, new VirtualFileVisitor<Void>(VirtualFileVisitor.NO_FOLLOW_SYMLINKS) {
      @Override
      public @NotNull Result visitFileEx(@NotNull VirtualFile file) {
        tryAddClangTidyFile(file);
        // Non-short-circuit | so tryAddCppModule still runs for every file after the first change
        // is found.
        hasChangesRef.set(hasChangesRef.get() | tryAddCppModule(file));
        return CONTINUE;
      }
    });
    return hasChangesRef.get();
  }

  /**
   * Removal at the old path runs before the add at the new one; the result reflects both the
   * removal and the add steps.
   */
  private boolean processFileOrDirectoryMove(@NotNull String oldPath, @NotNull VirtualFile file) {
    boolean removed = processFileOrDirectoryRemove(oldPath, file.isDirectory());
    return processFileOrDirectoryAdd(file) | removed;
  }

  // will only try to delete modules that are recorded in map
  // returns 'true' if any C++20 modules were removed
  private boolean tryDeleteCppModules(@NotNull String oldPath, boolean isDirectory) {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return false;

    // An exact module path is handled first; only for directories are all modules beneath it
    // dropped.
    if (myModulesState.hasCppModule(oldPath)) {
      myModulesState.removeCppModuleByPath(oldPath);
      return true;
    }
    else if (isDirectory && myModulesState.dirContainsCppModule(oldPath)) {
      myModulesState.removeCppModulesInDir(oldPath);
      return true;
    }
    return false;
  }

  // OldPath must be a deleted or moved path
  private void tryDeleteClangTidyFiles(@NotNull String oldPath, boolean isDirectory) {
    File file = new File(oldPath);
    // if we delete the .clang-tidy file - remove it from cache and return
    if (!isDirectory && CommonClangTidyUtil.isClangTidyFile(file)) {
      myClangTidyFilesState.removeClangTidyFile(file);
      return;
    }

    // otherwise, scan through the cache and remove all nested clang tidy files
    for (File clangTidyFile : myClangTidyFilesState.getClangTidyFiles()) {
      // Strict check: only cached files inside the directory match, not the directory path itself.
      if (FileUtil.isAncestor(file, clangTidyFile, true)) {
        myClangTidyFilesState.removeClangTidyFile(clangTidyFile);
      }
    }
  }

  // returns 'true' if a module was added
  private boolean tryAddCppModule(@NotNull VirtualFile file) {
    if (!CppModulesStateUtil.areCpp20ModulesEnabled()) return false;

    if (CppModulesStateUtil.isCpp20ModuleFile(file.getPath()) && !myModulesState.hasCppModule(file.getPath())) {
      CppModulesStateUtil.tryAddModuleWithoutCompileCommand(myModulesState, file);
      return true;
    }
    return false;
  }

  private void tryAddClangTidyFile(@NotNull VirtualFile file) {
    // Stored as java.io.File built from the path, the same form used by the full traversal and by
    // removal.
    if (CommonClangTidyUtil.isClangTidyFile(file)) myClangTidyFilesState.addClangTidyFile(new File(file.getPath()));
  }
}
