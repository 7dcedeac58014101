/*
 * Provides the shared base for clang-tidy inspections. Subclasses supply the message, the suppress
 * name and the rule for disabling by check name, while this class keeps a mutable list of
 * name/value check options. Options are edited by name through addOrReplaceCheckOption and
 * removeCheckOption. The enable and disable hooks for checks and groups do nothing by default, and
 * the quick-fix message and forced highlight type default to null.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClangTidyInspectionBase extends ClangdInspectionBase {
  @NotNull
  protected List<ClangTidyCheckOption> myClangTidyCheckOptions = new ArrayList<ClangTidyCheckOption>();

  @NotNull
  public abstract String getMessage(@NotNull String checkName, boolean showLongErrorDescription);

  @Nullable
  @Nls
  public String getQuickFixMessage() { return null; }

  public abstract boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile config,
                                                            @NotNull Project project);

  public boolean isPreferClangTidyFilesOverIDESettings()
  {
    return false;
  }

  @NotNull
  public abstract String getSuppressName(@NotNull String checkName);

  public void disableAllChecksInGroup(
    final @NotNull String group)
  {
  }

  public void enableAllChecksInGroup(
    final @NotNull String group)
  {
  }

  public void enableCheck(
    final @NotNull String check)
  {
  }

  public void disableCheck(
    final @NotNull String check)
  {
  }

  public static boolean isMisraInspection(
    @NotNull String checkName)
  {
    // Matching is a case-sensitive prefix test on the check name.
    return checkName.startsWith("clion-misra-");
  }

  @NotNull
  public List<ClangTidyCheckOption> getClangTidyCheckOptions()
  {
    return myClangTidyCheckOptions;
  }

  public void setClangTidyCheckOptions(@NotNull List<ClangTidyCheckOption> clangTidyCheckOptions)
  {
    // Keeps the given list itself rather than a copy, so later additions through
    // addOrReplaceCheckOption go into the caller's list.
    myClangTidyCheckOptions = clangTidyCheckOptions;
  }

  @Nullable
  public ProblemHighlightType getForcedHighlightType()
  {
    return null;
  }

  public void addOrReplaceCheckOption(@NotNull String optionName,
                                      @NotNull String optionValue)
  {
    // Because the old entry is removed before the new one is appended, a replaced option moves to
    // the end, e.g. [A=1, B=2] with A=3 becomes [B=2, A=3].
    removeCheckOption(optionName);
    myClangTidyCheckOptions.add(new ClangTidyCheckOption(optionName, optionValue));
  }

  public void removeCheckOption(@NotNull String optionName)
  {
    Optional<ClangTidyCheckOption> foundOption
      = myClangTidyCheckOptions.stream().filter(option -> option.getOptionName().equals(optionName)).findFirst();
    // Only the first entry whose name is exactly equal is removed; a name that is not present
    // leaves the list unchanged.
    foundOption.ifPresent(option -> myClangTidyCheckOptions.remove(option));
  }
}
