/*
 * Watches each batch of applied virtual file system changes and keeps every loaded Xcode project's
 * file references in step with them. Each event is checked against the projects' file reference
 * trees and, for events other than deletes, moves and renames, also against their associated file
 * roots. Deletes and moves made inside the IDE are written back into the projects, as are renames
 * of referenced items. Changes picked up by a refresh only mark references as changed. After the
 * scan, removals are applied before renames, and reference caches are then reset before a
 * REFERENCES_CHANGED event is published.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.PathTree;

import gnu.trove.THashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeProjectModificationWatcher {
  @NotNull
  private final Project myProject;
  @NotNull
  private final XcodeMetaData myMetaData;

  public XcodeProjectModificationWatcher(@NotNull Project project, @NotNull XcodeMetaData metaData) {
    myProject = project;
    myMetaData = metaData;
  }

  /**
   * Subscribes on the project's message bus, so nothing is watched until this is called.
   */
  void start() {
    myProject.getMessageBus().connect().subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull final List<? extends VFileEvent> events) {
        // Per-batch state: one flag, plus the collected deletions and renames, applied together
        // once every event has been scanned.
        boolean referencesChanged = false;
        final Set<String> deletedPaths = new THashSet<>();
        final List<Couple<String>> renamedPathsWithNewPaths = new ArrayList<>();
        // Computed at most once per batch, and only if some event reaches a check that needs it,
        // so batches of only content changes never scan the projects.
        final LazyValue<Set<VirtualFile>> associatedFileRoots = new LazyValue<Set<VirtualFile>>() {
          @NotNull
          @Override
          protected Set<VirtualFile> calc() {
            final Set<VirtualFile> roots = new THashSet<>();
            for (final PBXProjectFile each : myMetaData.getAllProjects()) {
              ContainerUtil.addAllNotNull(roots, each.getAssociatedFileRoots());
            }
            return roots;
          }
        };
        final LazyValue<List<FileRefTree>> fileRefTrees = new LazyValue<List<FileRefTree>>() {
          @NotNull
          @Override
          protected List<FileRefTree> calc() {
            final ArrayList<FileRefTree> trees = new ArrayList<>();
            for (final PBXProjectFile each : myMetaData.getAllProjects()) {
              trees.add(each.getFileRefTree());
            }
            return trees;
          }
        };
        for (VFileEvent event : events) {
          // Content edits keep paths unchanged, so they cannot affect references.
          if (event instanceof VFileContentChangeEvent) continue;

          if (event instanceof VFilePropertyChangeEvent) {
            final VFilePropertyChangeEvent propertyChangeEvent = (VFilePropertyChangeEvent)event;
            final String propName = propertyChangeEvent.getPropertyName();
            if ("name".equals(propName)) {
              final String oldName = (String)propertyChangeEvent.getOldValue();
              final String newName = (String)propertyChangeEvent.getNewValue();
              if (!Objects.equals(oldName, newName)) {
                final File newFile = new File(event.getPath());
                final String newPath = newFile.getPath();
                // The old path is rebuilt from the new path's parent and the old name, e.g. new
                // path /a/b/New.m with old name Old.m gives /a/b/Old.m.
                final String oldPath = new File(newFile.getParentFile(), oldName).getPath();
                if (hasItemsUnderPath(oldPath, fileRefTrees)) {
                  referencesChanged = true;
                  renamedPathsWithNewPaths.add(Couple.of(oldPath, newPath));
                }
                else if (!referencesChanged && hasItemsUnderPath(newPath, fileRefTrees)) {
                  referencesChanged = true;
                }
              }
            }
            continue;
          }

          if (event instanceof VFileDeleteEvent) {
            // Deletions found by a refresh happen outside the IDE, so entries are kept in the
            // project and only the caches are refreshed.
            if (event.isFromRefresh()) {
              referencesChanged = referencesChanged || hasItemsUnderPath(event.getPath(), fileRefTrees);
            }
            else {
              final String path = event.getPath();
              if (hasItemsUnderPath(path, fileRefTrees)) {
                deletedPaths.add(path);
                referencesChanged = true;
              }
            }
            continue;
          }

          if (event instanceof VFileMoveEvent) {
            final String newPath = event.getPath();
            final VirtualFile oldParent = ((VFileMoveEvent)event).getOldParent();
            // Without the old parent the old path cannot be rebuilt, so the event is ignored.
            if (oldParent == null) continue;
            // The moved item keeps its name, so e.g. /x/Foo.m moved into /y gives old path
            // /x/Foo.m and new path /y/Foo.m.
            final String oldPath = new File(oldParent.getPath(), new File(newPath).getName()).getPath();
            // Same resulting path means nothing actually moved.
            if (oldPath.equals(newPath)) continue;
            if (event.isFromRefresh()) {
              referencesChanged = referencesChanged || hasItemsUnderPath(oldPath, fileRefTrees);
            }
            else if (hasItemsUnderPath(oldPath, fileRefTrees)) {
              renamedPathsWithNewPaths.add(Couple.of(oldPath, newPath));
              referencesChanged = true;
            }
            continue;
          }

          // Any other event, such as a creation, counts if its path holds referenced items or its
          // file lies under an associated root; a null file only skips the root check.
          referencesChanged =
            referencesChanged || hasItemsUnderPath(event.getPath(), fileRefTrees) ||
            isUnderAssociatedFileRoot(associatedFileRoots, event.getFile());
        }

        // Removals go first so the renames that follow work on already pruned projects.
        if (!deletedPaths.isEmpty()) {
          for (PBXProjectFile file : myMetaData.getAllProjects()) {
            file.getManipulator().remove(deletedPaths, true);
          }
        }
        if (!renamedPathsWithNewPaths.isEmpty()) {
          renameFilesInXcodeProject(myProject, renamedPathsWithNewPaths);
        }
        // Caches are reset before publishing so listeners reacting to the event see fresh
        // references.
        if (referencesChanged) {
          resetReferenceCaches();
          XcodeProjectTrackers.getInstance(myProject).workspaceChanged(XcodeProjectEvent.REFERENCES_CHANGED);
        }
      }
    });
  }

  /**
   * Finds the subtree at the path, or null when absent, and walks it; STOP_ON_REFERENCE returns
   * false at a node with a reference or associated file, which is read here as such an item
   * existing under the path.
   */
  private static boolean hasItemsUnderPath(@NotNull final String oldPath, @NotNull final LazyValue<List<FileRefTree>> fileRefTrees) {
    for (FileRefTree tree : fileRefTrees.get()) {
      final FileRefTree st = tree.getSubTree(oldPath, PathTree.SearchStrategy.NULL_IF_NOT_FOUND);
      if (st != null && !st.processRecursively(STOP_ON_REFERENCE)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnderAssociatedFileRoot(@NotNull LazyValue<Set<VirtualFile>> roots, @Nullable VirtualFile path) {
    if (path == null) {
      return false;
    }
    for (VirtualFile root : roots.get()) {
      // Non-strict check, so a file equal to a root also counts as under it.
      if (VfsUtilCore.isAncestor(root, path, false)) {
        return true;
      }
    }
    return false;
  }

  private static void renameFilesInXcodeProject(@NotNull Project project, @NotNull List<Couple<String>> paths) {
    for (PBXProjectFile each : XcodeMetaData.getInstance(project).getAllProjects()) {
      each.getManipulator().rename(paths);
    }
  }

  private void resetReferenceCaches() {
    for (final PBXProjectFile each : XcodeMetaData.getInstance(myProject).getAllProjects()) {
      each.resetReferencesCache();
    }
  }

  /**
   * Returns true, letting the walk continue, only for nodes with no associated files and no
   * references.
   */
  public static final FileRefTree.Processor STOP_ON_REFERENCE = tree -> tree.getAssociatedFileCount() < 1 && tree.getReferences().isEmpty();

  /**
   * Memoizes the first result of calc; it is shared only within one listener call.
   */
  private abstract static class LazyValue<T> {
    private T myValue;

    @NotNull
    public T get() {
      // Null marks "not yet computed", which is why calc must not return null.
      if (myValue == null) {
        myValue = calc();
      }
      return myValue;
    }

    @NotNull
    protected abstract T calc();
  }
}
