/*
 * Declares the hooks an inspection backed by an external checker must provide: message formatting,
 * a suppress name per check name, and whether a check name can disable it for a file. It also
 * holds a list of named check options that subclasses edit through add-or-replace and remove
 * helpers. The group and check toggles are no-ops here, and the collection variants forward each
 * group to the single-group method, so they act only when a subclass overrides that method.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangTidyInspectionBase extends OCInspections.GeneralCpp {
  /**
   * The getter hands out this same list and the setter swaps in the caller's list, so any holder
   * of either reference sees later edits.
   */
  @NotNull
  protected List<ClangTidyCheckOption> myClangTidyCheckOptions = new ArrayList<>();

  @NotNull
  public abstract String getMessage(@NotNull String clangTidyMessage, boolean batch);

  @Nullable
  @Nls
  public String getQuickFixMessage() {
    return null;
  }

  public abstract boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project);

  public boolean isPreferClangTidyFilesOverIDESettings() {
    return false;
  }

  @NotNull
  public abstract String getSuppressName(@NotNull String clangTidyCheckName);

  /**
   * @param checkName ClangTidy check name
   * @return true if check is a MISRA check
   */
  /**
   * The group and check toggles do nothing by default; inspections with a checks list override them.
   */
  public void disableAllChecksInGroup(@NotNull String group) {
  }

  public void enableAllChecksInGroup(@NotNull String group) {
  }

  public void enableCheck(@NotNull String check) {
  }

  /**
   * Calls the overridable single-group method once per element in iteration order; an empty
   * collection does nothing.
   */
  public void disableGroups(@NotNull Collection<String> groups) {
    groups.forEach(this::disableAllChecksInGroup);
  }

  public void enableGroups(@NotNull Collection<String> groups) {
    groups.forEach(this::enableAllChecksInGroup);
  }

  public void disableCheck(@NotNull String check) {
  }

  /**
   * Case-sensitive prefix test: "clion-misra-cpp2008-6-4-5" gives true, while "misra-x" or
   * "CLION-misra-x" gives false.
   */
  public static boolean isMisraInspection(@NotNull String checkName) {
    return checkName.startsWith("clion-misra-");
  }

  @NotNull
  public List<ClangTidyCheckOption> getClangTidyCheckOptions() {
    return myClangTidyCheckOptions;
  }

  public void setClangTidyCheckOptions(@NotNull List<ClangTidyCheckOption> clangTidyCheckOptions) {myClangTidyCheckOptions = clangTidyCheckOptions;}

  @Nullable
  public ProblemHighlightType getForcedHighlightType() {
    return null;
  }

  public boolean worksWithClangd() {
    return true;
  }

  /**
   * Removing first keeps at most one entry per name through this path. A replaced option moves to
   * the end: with [a=1, b=2], replacing a with 3 gives [b=2, a=3].
   */
  protected void addOrReplaceCheckOption(@NotNull String optionName, @NotNull String optionValue) {
    removeCheckOption(optionName);
    myClangTidyCheckOptions.add(new ClangTidyCheckOption(optionName, optionValue));
  }

  protected void removeCheckOption(@NotNull String optionName) {
    // Only the first entry with a matching name is removed, so a list given to the setter with
    // repeated names keeps the later ones; no match leaves the list unchanged.
    Optional<ClangTidyCheckOption> foundOption =
      myClangTidyCheckOptions.stream()
        .filter(option -> option.getOptionName().equals(optionName))
        .findFirst();
    foundOption.ifPresent(option -> myClangTidyCheckOptions.remove(option));
  }
}
