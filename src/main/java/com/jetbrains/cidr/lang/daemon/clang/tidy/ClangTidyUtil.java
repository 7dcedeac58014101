package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The clang-tidy binary, the clang-tidy inspections of a file's profile, and the config text
 * (checks and check options) clang-tidy is given.
 */
public final class ClangTidyUtil {
  /** Picks the version number out of "clang-tidy --version" output, e.g. "LLVM version 14.0.6". */
  public static final Pattern CLANG_TIDY_VERSION_PATTERN = Pattern.compile("^.*?([\\d]+\\.[\\d]+\\.?[\\d]*).*", Pattern.DOTALL);

  private ClangTidyUtil() {
  }

  /**
   * The user's own clang-tidy, or null when the built-in one is used.
   */
  @Nullable
  public static File getCustomClangTidyPath() {
    ClangTidySettings settings = ClangTidySettings.getInstance();
    if (settings == null || !settings.getUseExternalClangTidy() || StringUtil.isEmpty(settings.getExternalClangTidyPath())) return null;
    return new File(settings.getExternalClangTidyPath());
  }

  @NotNull
  public static File getBuiltinClangTidyPath() {
    return ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clang-tidy.exe" : "clang-tidy");
  }

  /**
   * The config clang-tidy reads: {"Checks": checks, "CheckOptions": [{"key": name, "value": value}, ...]}.
   */
  @NotNull
  public static String getClangTidyConfig(@NotNull String checks, @NotNull List<ClangTidyCheckOption> options) {
    JsonObject root = new JsonObject();
    root.addProperty("Checks", checks);
    JsonArray checkOptions = new JsonArray();
    for (ClangTidyCheckOption option : options) {
      JsonObject entry = new JsonObject();
      entry.addProperty("key", option.getOptionName());
      entry.addProperty("value", option.getOptionValue());
      checkOptions.add(entry);
    }
    root.add("CheckOptions", checkOptions);
    return root.toString();
  }

  /**
   * Joins two comma-separated check lists; the entries of the second come last, so they win.
   */
  @NotNull
  public static String concatClangTidyChecks(@NotNull String checksA, @NotNull String checksB) {
    List<String> checks = new ArrayList<>(StringUtil.split(checksA, ","));
    checks.addAll(StringUtil.split(checksB, ","));
    return StringUtil.join(checks, ",");
  }

  /**
   * The clang-tidy inspections of the product's own checks in the file's profile, only the enabled
   * ones if asked.
   */
  public static OurClangTidyInspection @NotNull [] getOurInspections(boolean onlyEnabled, @NotNull PsiFile file, @NotNull Project project) {
    List<OurClangTidyInspection> result = new ArrayList<>();
    for (InspectionToolWrapper<?, ?> tool : InspectionProjectProfileManager.getInstance(project).getCurrentProfile().getInspectionTools(file)) {
      if (!(tool.getTool() instanceof OurClangTidyInspection)) continue;
      if (onlyEnabled && !InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
        .isToolEnabled(com.intellij.codeInsight.daemon.HighlightDisplayKey.find(tool.getShortName()), file)) continue;
      result.add((OurClangTidyInspection)tool.getTool());
    }
    return result.toArray(new OurClangTidyInspection[0]);
  }

  /**
   * The general clang-tidy inspection of the file's profile, if it has one.
   */
  @Nullable
  public static ClangTidyInspection getInspection(@NotNull PsiFile file, @NotNull Project project) {
    String shortName = InspectionProfileEntry.getShortName(ClangTidyInspection.class.getSimpleName());
    InspectionToolWrapper<?, ?> tool = InspectionProjectProfileManager.getInstance(project).getCurrentProfile().getInspectionTool(shortName, project);
    return tool != null && tool.getTool() instanceof ClangTidyInspection ? (ClangTidyInspection)tool.getTool() : null;
  }

  /**
   * Turns one check off in a clang-tidy check list: its positive entry is dropped and "-name" is
   * added unless the list already disables it ("*,foo" gives "*,-foo").
   */
  @NotNull
  public static String disableCheck(@NotNull String options, @NotNull String shortName) {
    List<String> current = getTrimmedOptions(options);
    current.removeIf(s -> s.equals(shortName));
    if (!isDisabled(current, shortName)) {
      current.add("-" + shortName);
    }
    return StringUtil.join(current, ",");
  }

  /**
   * Turns a whole group off: every entry of the group goes, and "-group-*" is added unless the
   * rest of the list already disables the group.
   */
  @NotNull
  public static String disableGroup(@NotNull String configuration, @NotNull String groupName) {
    List<String> options = getTrimmedOptions(configuration);
    options.removeIf(s -> s.startsWith(groupName + "-") || (s.startsWith("-") && s.substring(1).startsWith(groupName + "-")));
    if (!isDisabled(options, groupName)) {
      options.add("-" + groupName + "-*");
    }
    return StringUtil.join(options, ",");
  }

  @NotNull
  private static List<String> getTrimmedOptions(@NotNull String options) {
    List<String> optionsList = new ArrayList<>(StringUtil.split(options, ","));
    optionsList.replaceAll(String::trim);
    return optionsList;
  }

  /**
   * clang-tidy's rule: the last entry that matches a name decides; "*" enables and "-*" disables
   * everything, "group-*" and "-group-*" match by prefix; a name nothing matches is enabled.
   */
  private static boolean isDisabled(@NotNull List<String> options, @NotNull String shortName) {
    boolean disabled = false;
    for (String option : options) {
      if (option.equals("*")) disabled = false;
      else if (option.equals("-*")) disabled = true;
      else if (option.equals(shortName) ||
               (option.length() > 1 && option.endsWith("*") && !option.startsWith("-") &&
                shortName.startsWith(option.substring(0, option.length() - 1)))) disabled = false;
      else if (option.startsWith("-") &&
               (option.endsWith("*") ? option.length() > 2 && shortName.startsWith(option.substring(1, option.length() - 1))
                                     : option.length() > 1 && shortName.equals(option.substring(1)))) disabled = true;
    }
    return disabled;
  }
}
