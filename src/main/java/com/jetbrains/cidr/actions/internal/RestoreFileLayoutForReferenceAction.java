/*
 * Recreates on disk the directories and empty files that the selected Xcode project references
 * point to, walking groups recursively, then asks the local file system to refresh every resolved
 * path so the IDE sees the new entries. The action is enabled only when the selection is non-empty
 * and made up entirely of project references.
 */
package com.jetbrains.cidr.actions.internal;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RestoreFileLayoutForReferenceAction extends AnAction {
  public RestoreFileLayoutForReferenceAction() {
    super(AppCodeBundle.messagePointer("xcode.action.restoreFileLayoutForReference"));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Every resolved path is collected, including ones that already existed, so a single batch
    // refresh at the end covers them all.
    final ArrayList<File> files = new ArrayList<>();
    for (PBXReference reference : getReferences(e)) {
      restoreFileLayout(reference, files);
    }
    // The refresh is asynchronous and non-recursive, with no completion callback.
    LocalFileSystem.getInstance().refreshIoFiles(files, true, false, null);
  }

  /**
   * Depth-first: a group's directory is created before its children are visited. A reference whose
   * path cannot be resolved is skipped, and for a group that means its whole subtree is skipped.
   */
  private static void restoreFileLayout(@NotNull PBXReference ref, ArrayList<File> files) {
    final String path = ref.resolvePath();
    if (path == null) return;
    final File file = new File(path);
    files.add(file);
    if (ref instanceof PBXGroup) {
      if (!file.exists()) {
        FileUtil.createDirectory(file);
      }
      for (PBXReference child : ((PBXGroup)ref).getChildren()) {
        restoreFileLayout(child, files);
      }
    } else {
      // Only file references are created on disk; other non-group references are recorded for the
      // refresh, and existing files are left untouched.
      if (!file.exists() && ref instanceof PBXFileReference) {
        if (ref.isDirectoryRef()) {
          FileUtil.createDirectory(file);
        } else if (FileUtil.createDirectory(file.getParentFile())) {
          try {
            file.createNewFile();
          } catch (IOException ignored) {
          }
        }
      }
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(!getReferences(e).isEmpty());
  }


  private static Collection<PBXReference> getReferences(AnActionEvent e) {
    final Object[] selected = e.getData(PlatformDataKeys.SELECTED_ITEMS);
    if (selected == null) return Collections.emptyList();

    // Non-references map to null and are then stripped. If any were stripped, the sizes differ and
    // the whole selection is rejected: three selected items with one non-reference give two refs,
    // 2 != 3, so the result is an empty list.
    final List<PBXReference> refs = ContainerUtil.map(selected, o -> o instanceof PBXReference ? (PBXReference)o : null);
    ContainerUtil.removeAll(refs, new PBXReference[]{null});
    if (refs.size() != selected.length) return Collections.emptyList();
    return refs;
  }
}
