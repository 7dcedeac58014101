/*
 * Creates a new group from the references selected in the Xcode project view and moves them into
 * it. getFiles accepts the selection only if every item is a file reference or group node with the
 * same non-null parent, and none sits under a composite group. isEnabled and doPerform both rely
 * on it, and doPerform passes the shared parent and the list to createNewGroup.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.projectView.XcodeViewNode;
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNewGroupFromSelectionAction extends OCNewGroupAction {
  public OCNewGroupFromSelectionAction() {
    super(AppCodeBundle.messagePointer("action.group.from.selection.text"),
          AppCodeBundle.messagePointer("action.create.new.group.from.selected.files.description"));
  }

  @Override
  public boolean isEnabled(@NotNull final PBXProjectFile projectFile, @NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    return super.isEnabled(projectFile, e)
           && getFiles(dataContext) != null;
  }

  @Override
  protected void doPerform(@NotNull final Project project, @NotNull PBXProjectFile projectFile, DataContext dataContext) {
    final List<PBXReference> files = getFiles(dataContext);
    if (files == null) return;

    // getFiles returns null for an empty selection and requires every item to share one parent, so
    // the first item's parent is the parent for all of them.
    final PBXGroup initialGroup = files.get(0).getParent();
    createNewGroup(initialGroup, files, dataContext);
  }

  @Nullable
  private static List<PBXReference> getFiles(DataContext dataContext) {
    final Navigatable[] navigatables = CommonDataKeys.NAVIGATABLE_ARRAY.getData(dataContext);
    if (navigatables == null || navigatables.length == 0) return null;

    final List<PBXReference> files = new ArrayList<>();

    PBXGroup group = null;
    for (Navigatable navigatable : navigatables) {
      // Any item that does not qualify disables the whole action rather than being skipped.
      if (!(navigatable instanceof XcodeViewNode)) return null;
      Object value = ((XcodeViewNode)navigatable).getValue();
      if (!(value instanceof PBXReference)) return null;
      PBXReference reference = (PBXReference)value;

      // Children of a composite group are excluded, so the action is unavailable for them.
      if (reference.getParent() instanceof PBXCompositeGroup) return null;

      if (!(reference instanceof PBXFileReference) && !(reference instanceof PBXGroup)) return null;

      files.add(reference);

      final PBXGroup parent = reference.getParent();
      if (parent == null) return null;
      // Selecting a.m and b.m from group A qualifies, but adding c.m from group B makes the result
      // null.
      if (group != null && !group.equals(parent)) return null;
      group = parent;
    }

    return files;
  }
}
