/*
 * Connects the IDE's inspection profile with the clang-tidy tool. It finds the binary to run (the
 * user-configured one, else the built-in one), writes the inputs the tool reads (a one-entry JSON
 * compilation database and a YAML virtual-filesystem overlay), maps reported diagnostics back to
 * inspections in the project's current profile, and edits comma-separated check strings. The
 * check-string editors split input with getTrimmedOptions and judge state with isDisabled, which
 * replays entries left to right so the last matching entry wins. Named-tool lookups go through
 * findTools, which returns an empty list when the current profile cannot be found.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.gson.stream.JsonWriter;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionManagerBase;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.jetbrains.cidr.PluginUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.ClazyInspection;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public class CommonClangTidyUtil {
  @NlsSafe
  public static final String TOOL_NAME = "Clang-Tidy";
  @NlsSafe
  public static final String CLANG_TIDY_FILE_NAME = ".clang-tidy";
  /**
   * The lazy prefix plus DOTALL makes group 1 the first digits.digits number anywhere in
   * multi-line output, with an optional third part; for "tool version 1.2.3\nmore" it yields
   * "1.2.3", and for "x 4.5 y" it yields "4.5".
   */
  public static final Pattern CLANG_TIDY_VERSION_PATTERN = Pattern.compile("^.*?([\\d]+\\.[\\d]+\\.?[\\d]*).*", Pattern.DOTALL);
  @NlsSafe
  public static final String CLANG_TIDY_BASE_WEB_PAGE = "https://clang.llvm.org/extra/clang-tidy";
  @NlsSafe
  public static final String CLANG_TIDY_HOW_TO_USE_WEB_PAGE = CLANG_TIDY_BASE_WEB_PAGE + "/#using-clang-tidy";
  @NlsSafe
  public static final String CLANG_TIDY_CHECKS_WEB_PAGE = CLANG_TIDY_BASE_WEB_PAGE + "/checks";

  /**
   * Only these clang-analyzer checks get a help link from buildClangTidyHelpPage; every other
   * clang-analyzer check yields an empty link, while checks from other groups are not filtered by
   * this set.
   */
  private static final HashSet<@NlsSafe String> clangAnalyzerChecksWithDocumentation = ContainerUtil.newHashSet(
    "clang-analyzer-core.DynamicTypePropagation",
    "clang-analyzer-core.uninitialized.CapturedBlockVariable",
    "clang-analyzer-cplusplus.InnerPointer",
    "clang-analyzer-nullability.NullableReturnedFromNonnull",
    "clang-analyzer-optin.osx.OSObjectCStyleCast",
    "clang-analyzer-optin.performance.GCDAntipattern",
    "clang-analyzer-optin.performance.Padding",
    "clang-analyzer-optin.portability.UnixAPI",
    "clang-analyzer-osx.MIG",
    "clang-analyzer-osx.NumberObjectConversion",
    "clang-analyzer-osx.OSObjectRetainCount",
    "clang-analyzer-osx.ObjCProperty",
    "clang-analyzer-osx.cocoa.AutoreleaseWrite",
    "clang-analyzer-osx.cocoa.Loops",
    "clang-analyzer-osx.cocoa.MissingSuperCall",
    "clang-analyzer-osx.cocoa.NonNilReturnValue",
    "clang-analyzer-osx.cocoa.RunLoopAutoreleaseLeak",
    "clang-analyzer-valist.CopyToSelf",
    "clang-analyzer-valist.Uninitialized",
    "clang-analyzer-valist.Unterminated"
  );

  /**
   * Built once when the class initializes, so plugin presence is read at that moment. The order is
   * the mm pair (only with AppCode), then cpp and c, then cu (only with CLion); the capacity 3 is
   * only an initial size.
   */
  private static final ImmutableList<FileExtensionPair> defaultFileExtensions = ContainerUtil.immutableList(new ArrayList<FileExtensionPair>(3) {{
    if (PluginUtils.hasAppCode()) {
      add(new FileExtensionPair("mm", "h", NamingConventionStyle.NONE));
    }
    ContainerUtil.addAll(this, new FileExtensionPair("cpp", "h", NamingConventionStyle.NONE), new FileExtensionPair("c", "h", NamingConventionStyle.NONE));
    if (PluginUtils.hasCLion()) {
      add(new FileExtensionPair("cu", "cuh", NamingConventionStyle.NONE));
    }
  }});

  /**
   * A clang-tidy configuration file: one named ".clang-tidy".
   */
  public static boolean isClangTidyFile(@NotNull Path file) {
    // A root path has no file name, so the null check keeps toString from failing there.
    Path name = file.getFileName();
    return name != null && CLANG_TIDY_FILE_NAME.equals(name.toString());
  }

  public static void dumpClangTidyFiles(@NotNull ClangTidyFilesState state, @NotNull Logger log) {
    for (File file : state.getClangTidyFiles()) {
      log.info("Clang-Tidy file: " + file.getPath());
    }
  }

  @NotNull
  public static ImmutableList<FileExtensionPair> getDefaultFileExtensions() {
    return defaultFileExtensions;
  }

  /**
   * @return @Nullable File is the path to the user defined binary, or null if none is configured
   */
  @Nullable
  public static File getCustomClangTidyPath() {
    // Settings are read inside a read action. A file is returned only when settings exist, the
    // external flag is on and a path is set; any other case gives null, which getClangTidyPath
    // treats as "use the built-in binary".
    return ApplicationManager.getApplication().runReadAction((Computable<File>)() -> {
      ClangTidySettings settings = ClangTidySettings.getInstance();
      return (settings != null && settings.getUseExternalClangTidy() && settings.getExternalClangTidyPath() != null)
             ? new File(settings.getExternalClangTidyPath())
             : null;
    });
  }

  /**
   * The clang-tidy to run: the user's when one is configured, else the built-in one.
   */
  @NotNull
  public static File getClangTidyPath() {
    File custom = getCustomClangTidyPath();
    return custom != null ? custom : getBuiltinClangTidyPath();
  }

  @NotNull
  public static String generateVfsOverlay(@NotNull OverlayMapping mapping, @NotNull ClangUrlConverter converter) {
    // Each mapped overlay file becomes a directory entry named after the source file's parent,
    // holding one file entry whose name is the source file and whose external-contents is the
    // overlay. Reads of the source path are thus served from the overlay. Overlay files with no
    // source are skipped, and both paths pass through the converter for WSL. Example: overlay
    // /tmp/a.cpp for /src/x/main.cpp gives {name: /src/x, type: directory, contents: [{name:
    // main.cpp, type: file, external-contents: /tmp/a.cpp}]}.
    Map<String, Object> data = new HashMap<>();
    List<Map<String, Object>> roots = new ArrayList<>();
    for (File overlayFile : mapping.getOverlayFiles()) {
      File sourceFile = mapping.getSourceFile(overlayFile);
      if (sourceFile == null) continue;

      var parentDirectory = FileUtil.getParentFile(sourceFile);
      Map<String, Object> root = Map.of("name", sourceFile.getName(),
                                        "type", "file",
                                        "external-contents", converter.fixWslPathWhenRequired(overlayFile.getAbsolutePath()));
      Map<String, Object> value = Map.of("name", (parentDirectory != null) ? converter.fixWslPathWhenRequired(parentDirectory.getAbsolutePath()) : "",
                                         "type", "directory",
                                         "contents", new Object[]{root});
      roots.add(value);
    }

    data.put("version", "0");
    data.put("roots", roots.toArray());

    Yaml yaml = new Yaml();
    String s = yaml.dump(data);
    return s;
  }

  /**
   * Writes a single-entry JSON array. The arguments list is the executable, then the options in
   * order, then the input file. For ("clang", "/w", ["-std=c++17"], "a.cpp") the output is
   * [{"directory":"/w","arguments":["clang","-std=c++17","a.cpp"],"file":"a.cpp"}]. Closing the
   * JsonWriter at the end of the try block also closes the caller's writer.
   */
  public static void writeCompilationDatabase(@NotNull Writer outputWriter, @NotNull String compilerExecutable, @NotNull String compilerWorkingDirectory,
                                              @NotNull List<String> compilerOptions, @NotNull String inputFile) throws IOException {
    try (JsonWriter jsonWriter = new JsonWriter(outputWriter); ) {
      jsonWriter.beginArray();
      {
        jsonWriter.beginObject();

        jsonWriter.name("directory");
        jsonWriter.value(compilerWorkingDirectory);

        jsonWriter.name("arguments");
        jsonWriter.beginArray();
        {
          jsonWriter.value(compilerExecutable);
          for (String compilerOption : compilerOptions) {
            jsonWriter.value(compilerOption);
          }
          jsonWriter.value(inputFile);
        }
        jsonWriter.endArray();

        jsonWriter.name("file");
        jsonWriter.value(inputFile);

        jsonWriter.endObject();
      }
      jsonWriter.endArray();
    }
  }

  @NotNull
  public static File getBuiltinClangTidyPath() {
    // The binary name gains the .exe suffix only on Windows.
    File builtinClangToolPath = ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clang-tidy.exe" : "clang-tidy");
    return builtinClangToolPath;
  }

  /**
   * Resolves the project's current profile by name and asks it about the inspection's ID, scoped
   * to psiFile when one is given.
   */
  public static boolean isToolEnabled(LocalInspectionTool inspection, @Nullable PsiFile psiFile, @NotNull Project project) {
    final InspectionManagerBase inspectionManager = (InspectionManagerBase)InspectionManager.getInstance(project);
    final String inspectionProfileName = inspectionManager.getCurrentProfile();
    final ProjectInspectionProfileManager inspectionProfileManager = ProjectInspectionProfileManager.getInstance(project);
    InspectionProfileImpl inspectionProfile = inspectionProfileManager.getProfile(inspectionProfileName);
    return inspectionProfile.isToolEnabled(HighlightDisplayKey.find(inspection.getID()), psiFile);
  }

  @NotNull
  public static List<OurClangTidyInspection> getOurInspections(final boolean onlyEnabled, @NotNull PsiFile psiFile, @NotNull Project project) {
    final List<InspectionToolWrapper<?, ?>> tools = findTools(onlyEnabled, psiFile, project);
    List<OurClangTidyInspection> list = new ArrayList<>();
    for (InspectionToolWrapper<?, ?> tool : tools) {
      if (tool == null) continue;
      if (tool.getTool() instanceof OurClangTidyInspection) {
        OurClangTidyInspection toolTool = (OurClangTidyInspection)tool.getTool();
        list.add(toolTool);
      }
    }
    return list;
  }

  @Nullable
  public static MisraInspection getMisraInspection(@NotNull PsiFile psiFile, @NotNull Project project) {
    // Null when the profile has no tool with that short name or the tool has another type.
    InspectionProfileEntry tool = findTool(MisraInspection.Companion.getInspectionShortName(), false, psiFile, project);
    return tool instanceof MisraInspection ? (MisraInspection)tool : null;
  }

  @Nullable
  public static ClangTidyInspection getClangTidyInspection(@Nullable PsiFile psiFile, @NotNull Project project) {
    InspectionProfileEntry tool = findTool(ClangTidyInspection.getInspectionShortName(), false, psiFile, project);
    return tool instanceof ClangTidyInspection ? (ClangTidyInspection)tool : null;
  }

  @Nullable
  public static ClangTidyInspectionBase findInspectionFromClangTidyDiagnostic(@NotNull ClangTidyDiagnostic clangTidyDiagnostic,
                                                                              @NotNull PsiFile psiFile,
                                                                              @NotNull Project project) {
    // Resolution order matters: an exact check-name match among our inspections (disabled ones
    // included, since onlyEnabled is false) wins first, then the MISRA prefix, then the Clazy
    // prefixes, and otherwise the general clang-tidy inspection. For example, "clazy-foo" and
    // "-Wclazy-bar" go to Clazy, while "bugprone-x" without its own inspection goes to the general
    // one.
    for (OurClangTidyInspection inspection : getOurInspections(false, psiFile, project)) {
      if (inspection.getCheckName().equals(clangTidyDiagnostic.getDiagnosticName()))
        return inspection;
    }

    if (isMisraInspection(clangTidyDiagnostic)) {
      return getMisraInspection(psiFile, project);
    }

    if (isClazyInspection(clangTidyDiagnostic)) {
      return getClazyInspection(psiFile, project);
    }

    return getClangTidyInspection(psiFile, project);
  }

  @Nullable
  public static ClazyInspection getClazyInspection(@NotNull PsiFile psiFile, @NotNull Project project) {
    final InspectionProfileEntry tool = findTool(ClazyInspection.getInspectionShortName(), false, psiFile, project);
    return tool instanceof ClazyInspection ? (ClazyInspection)tool : null;
  }

  private static boolean isMisraInspection(@NotNull ClangTidyDiagnostic clangTidyDiagnostic) {
    return clangTidyDiagnostic.getDiagnosticName().startsWith("clion-misra-");
  }

  private static boolean isClazyInspection(@NotNull ClangTidyDiagnostic clangTidyDiagnostic) {
    return clangTidyDiagnostic.getDiagnosticName().startsWith("-Wclazy") || clangTidyDiagnostic.getDiagnosticName().startsWith("clazy");
  }

  @Nullable
  public static InspectionProfileEntry findTool(@NotNull String inspectionShortName, final boolean onlyEnabled,
                                                @Nullable PsiFile psiFile, @NotNull Project project) {
    // Returns the first tool whose wrapper ID equals the short name, or null when none matches or
    // the profile is missing.
    for (InspectionToolWrapper<?, ?> tool : findTools(onlyEnabled, psiFile, project)) {
      if (tool == null) continue;
      if (tool.getID().equals(inspectionShortName)) {
        return tool.getTool();
      }
    }
    return null;
  }

  @NotNull
  public static List<InspectionToolWrapper<?, ?>> findTools(final boolean onlyEnabled, @Nullable PsiFile psiFile, @NotNull Project project) {
    final InspectionManagerBase inspectionManager = (InspectionManagerBase)InspectionManager.getInstance(project);
    final String inspectionProfileName = inspectionManager.getCurrentProfile();
    final ProjectInspectionProfileManager inspectionProfileManager = ProjectInspectionProfileManager.getInstance(project);
    InspectionProfileImpl inspectionProfile = inspectionProfileManager.getProfile(inspectionProfileName);
    if (inspectionProfile == null) return Collections.emptyList();
    // The tool list is taken for the given file, so per-scope settings apply when psiFile is not
    // null.
    List<InspectionToolWrapper<?, ?>> inspectionTools = inspectionProfile.getInspectionTools(psiFile);
    if (!onlyEnabled) {
      return inspectionTools;
    }
    List<InspectionToolWrapper<?, ?>> list = new ArrayList<>();
    for (InspectionToolWrapper<?, ?> tool : inspectionTools) {
      if (tool == null) continue;
      // Enabled state is checked per tool and per file, so a tool off in this file's scope is left
      // out.
      if (inspectionProfile.isToolEnabled(HighlightDisplayKey.find(tool.getID()), psiFile))
        list.add(tool);
    }
    return list;
  }

  @NlsSafe
  @NotNull
  public static String getClangTidyConfig(@NlsSafe @NotNull String checks, @NotNull List<ClangTidyCheckOption> options) {
    return ClangUtils.getClangTidyConfig(checks, options);
  }

  @NlsSafe
  @NotNull
  public static String concatClangTidyChecks(@NlsSafe @NotNull String checksA, @NlsSafe @NotNull String checksB) {
    // Entries are appended without trimming or removing duplicates. Because isDisabled replays in
    // order, entries from checksB override checksA; for example, "a,-b" plus "b" gives "a,-b,b",
    // which leaves b enabled.
    List<String> checks = ContainerUtil.concat(StringUtil.split(checksA, ","), StringUtil.split(checksB, ","));
    return StringUtil.join(checks, ",");
  }

  /**
   * Clang-tidy checks can be disabled or enabled.
   * This function returns list of checks that are enabled.
   * It is based off of this part of a documentation:
   * ------
   * Positive globs add subsequent globs to the list,
   * and negative globs remove them.
   * ------
   * Example: "e, -e" disables check "e"; "-e, e" enables check "e".
   * According to this rule we keep only the entries that end up enabled.
   */
  @NotNull
  private static List<@NlsSafe String> getEnabledChecks(@NlsSafe @NotNull String checks) {
    // Each positive entry is tested as a check name against the whole option list, so an entry that
    // a later entry cancels is dropped. For "e,-e", "e" is removed. Negative entries are kept.
    List<String> options = getTrimmedOptions(checks);
    options.removeIf(it -> !it.startsWith("-") && isDisabled(options, it));
    // Order is preserved, so "-e,e" stays "-e,e": replaying it leaves e enabled, and the negative
    // entry is kept.
    return options;
  }

  @NlsSafe
  @NotNull
  public static String joinChecks(@NlsSafe @NotNull String configA, @NlsSafe @NotNull String configB) {
    // Each side is first reduced by getEnabledChecks, then B is placed after A so its entries take
    // effect last. For example, "a,-a" and "b" give "-a,b".
    List<String> checksA = getEnabledChecks(configA);
    List<String> checksB = getEnabledChecks(configB);
    String joinedA = StringUtil.join(checksA, ",");
    String joinedB = StringUtil.join(checksB, ",");
    return concatClangTidyChecks(joinedA, joinedB);
  }

  @NotNull
  public static String enableCheck(@NotNull String options, @NotNull String shortName) {
    // First every exact "-name" entry is dropped. If a glob such as "-*" or "-grp-*" still
    // disables the check, the name is appended so it wins last. "-*,-foo" enabling "foo" gives
    // "-*,foo", while "a,b" enabling "c" stays "a,b", because an unmentioned check counts as
    // enabled.
    List<String> current = getTrimmedOptions(options);
    current.removeIf(s -> s.equals("-" + shortName));
    if (isDisabled(current, shortName)) {
      current.add(shortName);
    }
    return StringUtil.join(current, ",");
  }

  @NotNull
  public static String disableCheck(@NotNull String options, @NotNull String shortName) {
    // This is the mirror of enableCheck: positive exact entries are dropped, and "-name" is
    // appended only if the check would still be enabled. "*" disabling "x" gives "*,-x"; entries
    // are joined without spaces.
    List<String> current = getTrimmedOptions(options);
    current.removeIf(s -> s.equals(shortName));
    if (!isDisabled(current, shortName)) {
      current.add("-" + shortName);
    }
    return StringUtil.join(current, ",");
  }

  public static void modifyAllChecksWithSingleGroup(@NotNull Map<String, Boolean> state, @NotNull ClangTidyInspectionBase inspection) {
    // The group comes from the first key, so all keys are expected to share one group. The side
    // with fewer entries is applied individually after a group-wide switch, and a tie takes the
    // disable-all path. For example, 3 enabled and 5 disabled means disabling the group, then
    // enabling 3.
    if (state.isEmpty()) return;
    String group = getGroupName(state.keySet().stream().findFirst().get());
    List<String> enabledChecks = state.entrySet().stream().filter(e -> e.getValue()).map(e -> e.getKey()).toList();
    List<String> disabledChecks = state.entrySet().stream().filter(e -> !e.getValue()).map(e -> e.getKey()).toList();
    if (enabledChecks.size() <= disabledChecks.size()) {
      inspection.disableAllChecksInGroup(group);
      for (String enabledCheck : enabledChecks) {
        inspection.enableCheck(enabledCheck);
      }
    }
    else {
      inspection.enableAllChecksInGroup(group);
      for (String disabledCheck : disabledChecks) {
        inspection.disableCheck(disabledCheck);
      }
    }
  }

  @NotNull
  public static String getGroupName(@NotNull String checkName) {
    // The special prefixes are tested before the dash split because their group names contain
    // dashes: splitting "clang-analyzer-core.X" would give "clang". The MISRA cases return labels
    // rather than prefixes. "bugprone-use-after-move" gives "bugprone"; a name with no non-empty
    // dash part gives "".
    if (checkName.startsWith("clang-analyzer")) {
      return "clang-analyzer";
    }

    if (checkName.startsWith("clion-misra-c2012")) {
      return "C2012";
    }

    if (checkName.startsWith("clion-misra-cpp2008")) {
      return "C++2008";
    }

    List<String> split = StringUtil.split(checkName, "-");
    return split.size() >= 1 ? split.get(0) : "";
  }

  @NotNull
  public static String enableGroup(@NotNull String configuration, @NotNull String groupName) {
    List<String> options = getTrimmedOptions(configuration);
    // Removes every entry for checks under "groupName-", both positive and negative, including
    // "grp-*" and "-grp-*". It then replays the remainder with the bare group name. For
    // "-*,-bugprone-x" with group bugprone, only "-*" remains, which disables it, so the result is
    // "-*,bugprone-*".
    options.removeIf(
      s -> s.startsWith(groupName + "-") ||
           ((s.startsWith("-") && s.substring(1).startsWith(groupName + "-")))
    );
    if (isDisabled(options, groupName)) {
      options.add(groupName + "-*");
    }
    return StringUtil.join(options, ",");
  }

  @NotNull
  public static String disableGroup(@NotNull String configuration, @NotNull String groupName) {
    List<String> options = getTrimmedOptions(configuration);
    options.removeIf(
      s -> s.startsWith(groupName + "-") ||
           ((s.startsWith("-") && s.substring(1).startsWith(groupName + "-")))
    );
    // Same removal as enableGroup, then the negative glob is appended only if the group still
    // looks enabled. "bugprone-*,-bugprone-x" becomes empty, which counts as enabled, giving
    // "-bugprone-*".
    if (!isDisabled(options, groupName)) {
      options.add("-" + groupName + "-*");
    }
    return StringUtil.join(options, ",");
  }

  @NotNull
  public static String getCheckNameWithoutGroup(@NotNull String checkName) {
    // "clang-analyzer-core.Foo" gives "core.Foo". A MISRA name, whose group label "C2012" is not
    // its prefix, is returned unchanged.
    String group = getGroupName(checkName) + "-";
    return checkName.startsWith(group) ? checkName.substring(group.length()) : checkName;
  }

  public static List<String> getTrimmedOptions(@NotNull String options) {
    // Each entry is trimmed, so " a , -b" becomes ["a","-b"]; callers compare entries by exact
    // equality and rely on this.
    List<String> optionsList = StringUtil.split(options, ",");
    optionsList.replaceAll(String::trim);
    return optionsList;
  }

  /**
   * A slightly simplified version of a description from clang-tidy docs:
   * https://clang.llvm.org/extra/clang-tidy/#using-clang-tidy
   */
  public static boolean isDisabled(@NotNull List<String> options, @NotNull String shortName) {
    // State starts as enabled, and every entry matching shortName overwrites it, so the last match
    // decides. "*" and "-*" are handled here because the glob helpers reject them by length. With
    // ["-*","bugprone-*","-bugprone-x"], "bugprone-x" goes true, false, true and ends disabled,
    // while "bugprone-y" ends enabled.
    boolean disabled = false;
    for (String option : options) {
      if (option.equals("*")) disabled = false;
      else if (option.equals("-*")) disabled = true;
      else if (groupOrCheckEnabled(option, shortName)) disabled = false;
      else if (groupOrCheckDisabled(option, shortName)) disabled = true;
    }
    return disabled;
  }

  @NotNull
  public static String buildClangTidyHelpPage(@NotNull String checkName) {
    // Builds checks/<group>/<rest>.html; "bugprone-use-after-move" gives
    // ".../checks/bugprone/use-after-move.html". An empty string means no link: an undocumented
    // clang-analyzer check, a name without a dash, or an empty group or remainder.
    if (!hasDocumentationPage(checkName)) {
      return "";
    }

    if (StringUtil.split(checkName, "-").size() <= 1) {
      return "";
    }

    String group = getGroupName(checkName);
    if (StringUtil.isEmpty(group)) {
      return "";
    }

    // The remainder skips the group and one separator, so "clang-analyzer-osx.MIG" yields
    // "osx.MIG".
    String name = checkName.substring(group.length() + 1);
    if (StringUtil.isEmpty(name)) {
      return "";
    }

    // This one check is linked under the page name must-use-errs instead of its own name.
    if (group.equals("linuxkernel") && name.equals("must-check-errs")) {
      name = "must-use-errs";
    }
    return CLANG_TIDY_CHECKS_WEB_PAGE + "/" + group + "/" + name + ".html";
  }

  private static boolean hasDocumentationPage(@NotNull String checkName) {
    // Only clang-analyzer checks are checked against the documented set; all other names are
    // assumed to have a page.
    if (checkName.startsWith("clang-analyzer")) {
      return clangAnalyzerChecksWithDocumentation.contains(checkName);
    }
    else {
      return true;
    }
  }

  private static boolean groupOrCheckEnabled(@NotNull String option, @NotNull String shortName) {
    // A positive match is either the exact name or a trailing-star glob whose prefix begins
    // shortName, so "bugprone-*" matches "bugprone-x". The length test keeps a lone "*" out;
    // isDisabled handles that case.
    return option.equals(shortName) ||
           (option.length() > 1 && option.endsWith("*") && shortName.startsWith(option.substring(0, option.length() - 1)));
  }

  private static boolean groupOrCheckDisabled(@NotNull String option, @NotNull String shortName) {
    // A negative match needs a leading dash. With a trailing star, the text between dash and star
    // must prefix the name ("-cert-*" matches "cert-err58-cpp"); otherwise the text after the dash
    // must equal it. The length tests exclude "-*" and a lone "-".
    if (!option.startsWith("-")) {
      return false;
    }
    if (option.endsWith("*")) {
      return (option.length() > 2 && shortName.startsWith(option.substring(1, option.length() - 1)));
    }
    else {
      return (option.length() > 1 && shortName.equals(option.substring(1)));
    }
  }
}
