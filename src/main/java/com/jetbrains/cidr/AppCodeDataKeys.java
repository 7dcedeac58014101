/*
 * Defines data keys for the project file and group behind a selection, and the rules that derive
 * them from other context data. GetProjectFileRule maps each selected PSI element to its closest
 * root project and yields one only if all agree, falling back to the context group's project. The
 * group rules resolve a file or element to a group, first by an exact directory match across all
 * projects and, for the context variant, by walking up parent directories. getFileFrom is the
 * shared step that turns a PSI element into its virtual file.
 */
package com.jetbrains.cidr;

import com.intellij.ide.impl.dataRules.GetDataRule;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.ObjectUtils;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Arrays;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppCodeDataKeys {
  /**
   * Key names are the class's simple name plus a suffix, e.g. "AppCodeDataKeys.PROJECT_FILE".
   */
  public static final DataKey<PBXProjectFile> PROJECT_FILE = DataKey.create(AppCodeDataKeys.class.getSimpleName() + ".PROJECT_FILE");
  public static final DataKey<PBXGroup> SELECTED_GROUP = DataKey.create(AppCodeDataKeys.class.getSimpleName() + ".SELECTED_GROUP");
  public static final DataKey<PBXGroup> CONTEXT_GROUP = DataKey.create(AppCodeDataKeys.class.getSimpleName() + ".CONTEXT_GROUP");

  private AppCodeDataKeys() {
  }

  public static class GetProjectFileRule implements GetDataRule {

    @Override
    @Nullable
    public Object getData(@NotNull DataProvider dataProvider) {
      // Without a selected element array no project can be inferred.
      PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(dataProvider);
      if (elements == null) return null;
      return getProfileFileIfSingle(Arrays.asList(elements), element -> {
        // When an element's file lies under no root project, the project of the group from
        // CONTEXT_GROUP, read from the same provider, is used instead.
        PBXProjectFile project = XcodeMetaData.getInstance(element.getProject()).findClosestRootProject(getFileFrom(element));
        if (project == null) {
          final PBXGroup group = CONTEXT_GROUP.getData(dataProvider);
          if (group != null) {
            project = group.getFile();
          }
        }
        return project;
      });
    }

    @Nullable
    public static <T> PBXProjectFile getProfileFileIfSingle(Iterable<? extends T> scope, Function<? super T, ? extends PBXProjectFile> finder) {
      PBXProjectFile result = null;
      for (T each : scope) {
        final PBXProjectFile found = finder.apply(each);
        // A null from an early element keeps result null, so the next non-null project becomes the
        // candidate.
        if (result == null) {
          result = found;
        }
        else if (found != null && result != found) {
          return null;
        }
      }
      return result;
    }
  }

  private static class GetGroupRule implements GetDataRule {
    /**
     * When true, only a directory that is itself a group is accepted, with no search through
     * parents.
     */
    private final boolean myOnlySelected;

    GetGroupRule(boolean onlySelected) {
      myOnlySelected = onlySelected;
    }

    @Override
    @Nullable
    public Object getData(@NotNull DataProvider dataProvider) {
      // A PSI file is preferred over a PSI element when both are present.
      PsiElement element = ObjectUtils.chooseNotNull(CommonDataKeys.PSI_FILE.getData(dataProvider), CommonDataKeys.PSI_ELEMENT.getData(dataProvider));
      if (element == null) return null;

      VirtualFile virtualFile = getFileFrom(element);
      if (virtualFile == null) return null;

      final Project project = element.getProject();
      if (virtualFile.isDirectory()) {
        for (PBXProjectFile each : XcodeMetaData.getInstance(project).getAllProjects()) {
          final PBXGroup group = each.findGroupByPath(virtualFile.getPath());
          // The path lookup alone is not enough; the group must also resolve to this very
          // directory.
          if (group != null && Comparing.equal(group.findFile(), virtualFile)) {
            return group;
          }
        }
      }

      if (myOnlySelected) return null;

      // Walks from the file up through its parents, so a file that is not referenced itself still
      // finds the group of its nearest referenced ancestor. A reference that is a group is taken
      // as is, any other reference yields its parent group, and a reference without a parent is
      // skipped.
      for (VirtualFile eachFile = virtualFile; eachFile != null; eachFile = eachFile.getParent()) {
        for (PBXReference eachRef : XcodeMetaData.getInstance(project).findAllReferences(eachFile)) {
          PBXGroup group = eachRef instanceof PBXGroup ? (PBXGroup)eachRef : eachRef.getParent();
          if (group != null) return group;
        }
      }

      return null;
    }
  }

  @Nullable
  public static VirtualFile getFileFrom(@Nullable PsiElement element) {
    if (element == null) return null;
    // File system items are used directly; other elements go through their containing file, and
    // null is returned when there is none.
    PsiFileSystemItem psiFile = element instanceof PsiFileSystemItem ? (PsiFileSystemItem)element : element.getContainingFile();
    return psiFile == null ? null : psiFile.getVirtualFile();
  }

  public static class GetSelectedGroupRule extends GetGroupRule {
    /**
     * Exact directory match only.
     */
    public GetSelectedGroupRule() {
      super(true);
    }
  }

  public static class GetContextGroupRule extends GetGroupRule {
    /**
     * Also falls back to the parent walk.
     */
    public GetContextGroupRule() {
      super(false);
    }
  }
}
