/*
 * Toggles whether the items selected in the project view belong to the Xcode project.
 * collectObjectsToProcess classifies each selected item and folds the results into one status; run
 * fetches the selection and hands the collected objects and that status to a callback. When every
 * item is outside the project, isEnabled offers "add" and doPerform adds the files under the
 * selected group and directory. When every item is inside, it offers "exclude" and removes the
 * references after a confirmation dialog. A mixed selection disables the action and does nothing.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.PairFunction;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCIncludeExcludeAction extends OCBaseAddAction {

  public OCIncludeExcludeAction() {
    // These texts are only the defaults; isEnabled replaces the text and description to match the
    // current selection.
    super(
      AppCodeBundle.messagePointer("action.exclude.from.xcode.project.text"),
      AppCodeBundle.messagePointer("action.exclude.file.from.xcode.project.description")
    );
  }

  @Override
  protected void doPerform(@NotNull final Project project, @NotNull final PBXProjectFile projectFile, final DataContext dataContext) {
    OCLog.LOG.assertTrue(project == projectFile.getProject());

    // Looked up before the status is known, although only the ALL_OUT branch uses it.
    final Pair<PBXGroup, PsiDirectory> selectedGroupAndDirectory = getSelectedGroupAndDirectory(projectFile, dataContext);
    OCLog.LOG.assertTrue(selectedGroupAndDirectory != null);

    run(dataContext, projectFile, (objects, status) -> {
      final int result;
      switch (status) {
        case ALL_OUT:
          // In the ALL_OUT case every collected object is a VirtualFile, since references always
          // classify as ALL_IN or MIX.
          final List<VirtualFile> files = new ArrayList<>();
          for (final Object object : objects) {
            OCLog.LOG.assertTrue(object instanceof VirtualFile);
            files.add((VirtualFile)object);
          }

          OCAddFilesToProjectAction.addFiles(
            files, projectFile, selectedGroupAndDirectory.second, selectedGroupAndDirectory.first, project
          );
          break;

        case ALL_IN:
          // The message receives the number of collected objects, which can be smaller than the
          // raw selection because items without a reference or virtual file are dropped.
          result = Messages.showYesNoDialog(
            project,
            AppCodeBundle.message("dialog.message.are.you.sure.you.want.to.exclude.selected.items.from.project", objects.size()),
            AppCodeBundle.message("dialog.title.exclude.items"),
            Messages.getQuestionIcon()
          );

          if (result == Messages.YES) {
            removeObjects(objects, projectFile);
          }
          break;

        // Only MIX reaches here; run never calls back with a null status because it returns early
        // on an empty selection.
        default: break;
      }

      // runForObjects ignores the callback's return value.
      return null;
    });
  }

  private static void removeObjects(@NotNull final List<Object> objects, @NotNull final PBXProjectFile projectFile) {
    // The project model is changed inside a write action.
    ApplicationManager.getApplication().runWriteAction(() -> {
      final PBXProjectFileManipulator.ReferenceRemover remover = new PBXProjectFileManipulator.ReferenceRemover();
      // Files are gathered as paths and resolved to references in one call after the loop, while
      // references are added directly; removeAllReferences then deletes them together.
      final Set<String> paths = new HashSet<>();

      for (final Object object : objects) {
        if (object instanceof VirtualFile) {
          paths.add(((VirtualFile)object).getPath());
        }
        else if (object instanceof PBXReference) {
          remover.addReference((PBXReference)object);
        }
        else {
          // Not reached with input from collectObjectsToProcess, which only collects references
          // and virtual files.
          OCLog.LOG.error("Unexpected object: " + object);
        }
      }

      remover.addReferencesForPaths(projectFile, paths);
      remover.removeAllReferences();
    });
  }

  @Override
  public boolean isEnabled(@NotNull final PBXProjectFile projectFile, @NotNull final AnActionEvent e) {
    if (!super.isEnabled(projectFile, e)) return false;

    final DataContext dataContext = e.getDataContext();

    final Presentation presentation = e.getPresentation();

    // The callback works only by side effect on the presentation; its returned false is ignored.
    final boolean runResult = run(dataContext, projectFile, (virtualFiles, status) -> {
      switch (status) {
        case ALL_OUT:
          // Adding needs a destination group, so the action is enabled only if one is found.
          presentation.setEnabled(getSelectedGroupAndDirectory(projectFile, dataContext) != null);
          presentation.setText(AppCodeBundle.messagePointer("add.to.xcode.project"));
          presentation.setDescription(AppCodeBundle.messagePointer("action.include.file.to.xcode.project.description"));
          break;

        case ALL_IN:
          presentation.setEnabled(true);
          presentation.setText(AppCodeBundle.messagePointer("exclude.from.xcode.project"));
          presentation.setDescription(AppCodeBundle.messagePointer("action.exclude.file.from.xcode.project.description"));
          break;

        default:
          presentation.setEnabled(false);
          break;
      }
      return false;
    });

    // False whenever the selection is empty, because run then skips the callback and leaves the
    // presentation untouched.
    return runResult && presentation.isEnabled();
  }

  private static boolean run(@NotNull final DataContext dataContext,
                             @NotNull final PBXProjectFile projectFile,
                             @NotNull final PairFunction<List<Object>, Status, Boolean> fun) {

    final Object[] selectedItems = PlatformDataKeys.SELECTED_ITEMS.getData(dataContext);

    // A null or empty selection returns false without invoking fun.
    if (selectedItems == null || selectedItems.length == 0) return false;

    runForObjects(projectFile, fun, selectedItems);

    return true;
  }

  private static void runForObjects(@NotNull final PBXProjectFile projectFile,
                                    @NotNull final PairFunction<List<Object>, Status, Boolean> fun,
                                    @NotNull final Object[] objects) {
    // Holds for calls through run, which has already rejected empty selections.
    OCLog.LOG.assertTrue(objects.length > 0);

    final List<Object> objectsToProcess = new ArrayList<>();
    final Status current = collectObjectsToProcess(projectFile, objects, objectsToProcess);

    fun.fun(objectsToProcess, current);
  }

  /**
   * Classifies each object and folds the results: the first status is kept, and any different
   * later status turns the total into MIX. For example, a file outside the project (ALL_OUT)
   * followed by a PBXReference (ALL_IN) gives MIX. It returns null only for an empty array.
   */
  private static Status collectObjectsToProcess(PBXProjectFile projectFile, Object[] objects, List<Object> objectsToProcess) {
    Status current = null;
    for (final Object object : objects) {
      PBXReference reference = null;
      VirtualFile vFile = null;

      if (object instanceof PBXReference) {
        reference = (PBXReference)object;
      }
      else if (object instanceof PsiFile || object instanceof PsiDirectory) {
        vFile = ((PsiFileSystemItem)object).getVirtualFile();
      }

      final Status fileStatus;

      if (reference != null) {
        // The main group classifies as MIX, so a selection containing it disables the action.
        fileStatus = reference instanceof PBXGroup && ((PBXGroup)reference).isMainGroup() ? Status.MIX : Status.ALL_IN;
      }
      else if (vFile != null) {
        fileStatus = projectFile.containsFile(vFile) ? Status.ALL_IN : Status.ALL_OUT;
      }
      else {
        // Any other object, including a PSI item without a virtual file, forces MIX and is not
        // added to objectsToProcess.
        fileStatus = Status.MIX;
      }

      if (current == null) {
        current = fileStatus;
      }
      else if (current != fileStatus) {
        current = Status.MIX;
      }

      final Object otp = reference != null ? reference : vFile;
      if (otp != null) {
        objectsToProcess.add(otp);
      }
    }
    return current;
  }

  private enum Status {
    ALL_IN, ALL_OUT, MIX
  }
}
