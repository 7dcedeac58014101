/*
 * Builds a context-menu group of checkbox actions for one selected image set, one checkbox per
 * image target that the set reports, sorted by name without regard to case and placed between two
 * separators. The group is visible only when the selection is exactly one ImageSetPsiElement. Each
 * checkbox reads its state from the set on every query and passes toggles back to the set together
 * with the project.
 */
package com.jetbrains.cidr.xcode.model.xcassets.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.CheckboxAction;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSet;
import com.jetbrains.cidr.xcode.model.xcassets.ImageTarget;
import com.jetbrains.cidr.xcode.model.xcassets.psi.ImageSetPsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogActionGroup extends ActionGroup {
  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    final ImageSet set = getSet(e);

    List<AnAction> result = new ArrayList<>();

    result.add(new Separator());

    // A null event leaves the project null, so the result is just the two separators.
    Project project = e == null ? null : e.getProject();
    if (set != null && project != null) {
      // Sorting a new list keeps the set's own target list in its order; for example "Mac",
      // "iphone" and "iPad" come out as "iPad", "iphone", "Mac".
      List<ImageTarget> targets = new ArrayList<>(set.getImageTargets());
      targets.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

      for (ImageTarget target : targets) {
        result.add(new TargetAction(project, set, target));
      }
    }

    result.add(new Separator());

    return result.toArray(EMPTY_ARRAY);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(getSet(e) != null);
  }

  @Nullable
  private static ImageSet getSet(@Nullable AnActionEvent e) {
    // Both getChildren and update route through here, so a missing event or a failed lookup simply
    // hides or empties the group.
    if (e == null) return null;

    final Object[] os = e.getData(PlatformDataKeys.SELECTED_ITEMS);
    ImageSet set = null;
    // Several selected items, or one item of another kind, give null.
    if (os != null && os.length == 1 && os[0] instanceof ImageSetPsiElement) {
      set = ((ImageSetPsiElement) os[0]).getSet();
    }
    return set;
  }

  /**
   * The checked state is not cached: isSelected asks the set each time, so a change made elsewhere
   * shows up on the next update.
   */
  private static class TargetAction extends CheckboxAction {
    @NotNull
    private final Project myProject;
    private final ImageSet mySet;
    private final ImageTarget myTarget;

    TargetAction(@NotNull Project project, ImageSet set, ImageTarget target) {
      super(target.getName());
      myProject = project;
      mySet = set;
      myTarget = target;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent e) {
      return mySet.hasTarget(myTarget);
    }

    @Override
    public void setSelected(@NotNull AnActionEvent e, boolean state) {
      mySet.setTargetSelected(myProject, myTarget, state);
    }
  }
}
