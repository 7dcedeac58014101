/*
 * Changes which targets the selected files and groups belong to. doPerform gathers manageable
 * references from the selection and splits their targets into those shared by all references
 * (checked at first) and those held by only some (ambiguous). It then shows a targets-only dialog
 * and applies the result as one named write command. isEnabled uses the same reference gathering,
 * so the action is off whenever any selected item maps to no manageable reference. askForTargets
 * and collectTargets are public static for use elsewhere.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXCompositeGroup;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCChangeTargetAction extends OCBaseAddAction {

  public OCChangeTargetAction() {
    super(
        AppCodeBundle.messagePointer("action.manage.targets.text"),
        AppCodeBundle.messagePointer("action.change.target.membership.file.description")
    );
  }

  @Override
  protected void doPerform(@NotNull final Project project, @NotNull final PBXProjectFile projectFile, DataContext dataContext) {
    final Collection<PBXReference> references = getReferences(projectFile, dataContext);
    if (references.isEmpty()) return;

    List<String> initialTargets = new ArrayList<>();
    List<String> ambiguousTargets = new ArrayList<>();
    collectTargets(references, initialTargets, ambiguousTargets);

    final ChooseGroupAndTargetsDialog.ChooseGroupResult chosenResult =
        askForTargets(projectFile, AppCodeBundle.message("manage.targets"), initialTargets, ambiguousTargets, false);
    if (chosenResult == null) return;

    // The command wrapper makes the whole membership change a single undoable step named like the
    // dialog.
    WriteCommandAction.writeCommandAction(project).withName(AppCodeBundle.message("manage.targets")).run(
        () -> setTargetsForReferences(
            projectFile, references,
            Arrays.asList(chosenResult.chosenTargets),
            Arrays.asList(chosenResult.ambiguousTargets)
        )
    );
  }

  /**
   * The dialog shows no group picker; a null result means the user backed out, and doPerform then
   * stops.
   */
  @Nullable
  public static ChooseGroupAndTargetsDialog.ChooseGroupResult askForTargets(
      @NotNull final PBXProjectFile projectFile, @NotNull @Nls(capitalization = Nls.Capitalization.Title) String dialogTitle,
      @NotNull final Collection<String> initialTargets,
      @NotNull final Collection<String> ambiguousTargets,
      final boolean selectTargetIfEmpty
  ) {
    final ChooseGroupAndTargetsDialog dialog =
        new ChooseGroupAndTargetsDialog(projectFile, dialogTitle, null, null, true, true, "Managing_Targets") {
          @Override
          protected boolean showGroupComponent() {
            return false;
          }

          @Override
          protected boolean selectTargetIfEmpty() {
            return selectTargetIfEmpty;
          }

          @Override
          protected Collection<String> getInitialTargets(PBXProjectFile projectFile) {
            return initialTargets;
          }

          @Override
          protected Collection<String> getAmbiguousTargets(PBXProjectFile projectFile) {
            return ambiguousTargets;
          }
        };
    return dialog.showAndGetData();
  }

  /**
   * Appends to the given lists without clearing them; an empty refs leaves both lists untouched.
   * Example: A in {App, Tests}, B in {App}. After A, initial is [App, Tests] and ambiguous is
   * [App, Tests]. After B, initial is [App] and ambiguous is [App, Tests, App]. The final removal
   * leaves ambiguous as [Tests]. A name held by several but not all references can stay in
   * ambiguous more than once.
   */
  public static void collectTargets(
      final Collection<? extends PBXReference> refs, List<String> initialTargets, List<String> ambiguousTargets
  ) {
    boolean isFirst = true;
    for (PBXReference file : refs) {
      final List<PBXTarget> targets = file.findTargets(null);
      final List<String> targetNames = ContainerUtil.map(targets, PBXTarget::getName);
      if (isFirst) {
        initialTargets.addAll(targetNames);
      }
      else {
        initialTargets.retainAll(targetNames);
      }
      ambiguousTargets.addAll(targetNames);
      isFirst = false;
    }
    ambiguousTargets.removeAll(initialTargets);
  }

  /**
   * For each reference, it adds chosen targets the reference lacks and removes current targets
   * that are neither chosen nor ambiguous, so ambiguous memberships stay as they are per
   * reference. Example: a reference in {App, Tests} with App chosen and Tests ambiguous is left
   * unchanged; if Tests is not ambiguous, it is removed from Tests.
   */
  private static void setTargetsForReferences(
      PBXProjectFile projectFile, Collection<PBXReference> refs, List<PBXTarget> chosenTargets, List<PBXTarget> ambiguousTargets
  ) {
    PBXProjectFileManipulator manipulator = projectFile.getManipulator();
    for (PBXReference ref : refs) {
      List<PBXTarget> curTargets = new ArrayList<>(ref.findTargets(null));
      List<PBXTarget> newTargets = new ArrayList<>(chosenTargets);
      newTargets.removeAll(curTargets);
      curTargets.removeAll(chosenTargets);
      curTargets.removeAll(ambiguousTargets);
      manipulator.changeTargets(ref, curTargets, newTargets);
    }
  }

  @Override
  public boolean isEnabled(@NotNull PBXProjectFile projectFile, @NotNull AnActionEvent e) {
    return super.isEnabled(projectFile, e) && !getReferences(projectFile, e.getDataContext()).isEmpty();
  }

  /**
   * All-or-nothing: if any selected item yields no references, the result is empty and the action
   * does nothing. The set merges duplicates when several items map to the same reference.
   */
  @NotNull
  private static Collection<PBXReference> getReferences(@NotNull PBXProjectFile projectFile, @NotNull DataContext dataContext) {
    final Object[] elements = PlatformDataKeys.SELECTED_ITEMS.getData(dataContext);
    if (elements == null) return Collections.emptyList();

    final Set<PBXReference> result = new THashSet<>();
    for (Object element : elements) {
      final Collection<PBXReference> references = referencesForElement(projectFile, element);
      if (references.isEmpty()) return Collections.emptyList();
      result.addAll(references);
    }

    return result;
  }

  /**
   * A PBXReference counts only if it belongs to this very project file (identity check). A PSI
   * file or directory is mapped through its virtual file; any other object gives an empty list.
   */
  private static Collection<PBXReference> referencesForElement(@NotNull PBXProjectFile projectFile, @NotNull Object object) {
    final List<PBXReference> result = new ArrayList<>();

    if (object instanceof PBXReference) {
      final PBXReference reference = (PBXReference)object;
      if (reference.getFile() == projectFile) {
        collectManageableReferences(result, reference);
      }
    }
    else if (object instanceof PsiFileSystemItem) {
      final List<PBXReference> references = projectFile.findReferences(((PsiFileSystemItem)object).getVirtualFile());
      for (PBXReference reference : references) {
        collectManageableReferences(result, reference);
      }
    }

    return result;
  }

  /**
   * Keeps the reference returned by effectiveTargetMember only if it is a composite group, or a
   * file reference that is not a linked project.
   */
  private static void collectManageableReferences(@NotNull Collection<PBXReference> result, @NotNull PBXReference reference) {
    final PBXReference targetHolder = PBXReference.effectiveTargetMember(reference);
    if (targetHolder instanceof PBXCompositeGroup || targetHolder instanceof PBXFileReference && !targetHolder.isLinkedProject()) {
      result.add(targetHolder);
    }
  }
}
