/*
 * Connects the clangd language-server client to IDE state for C-family files. It resolves URLs,
 * documents and text, and reports which editors of a project show a file. It builds the compile
 * command sent to clangd and derives per-file settings for unused includes, clang-tidy, data-flow
 * analysis and parameter name hints. Most per-file methods first map the VirtualFile to an
 * OCPsiFile through getOCPsiFile, and return null after a clangd warning when that fails. The
 * compile command runs through getCompilationCommand, createCompilationInfoFor,
 * ClangUtils.createCompilationCommand and addPreparedCompilerOptions. Methods that assert read
 * access must be called inside a read action.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangInlayParameterHintsProvider;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.inspections.OCUnusedIncludeDirectiveInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangIdeFacadeImpl implements ClangIdeFacade {
  private static final Logger LOG = Logger.getInstance(ClangIdeFacadeImpl.class.getName());

  @Override
  @Nullable
  public VirtualFile getVirtualFile(@NotNull String url) {
    // Returns null when no virtual file is registered for the URL.
    return VirtualFileManager.getInstance().findFileByUrl(url);
  }

  @Override
  @Nullable
  public Document getDocument(@NotNull VirtualFile file) {
    return FileDocumentManager.getInstance().getDocument(file);
  }

  @Override
  @NotNull
  public List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    List<OpenRequestId> result = new ArrayList<>();
    // Uses only an already cached document, so nothing is loaded here; with no cached document no
    // editor can show the file, and the result is empty.
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      final Editor[] editors = EditorFactory.getInstance().getEditors(document);
      for (Editor editor : editors) {
        Project editorProject = editor.getProject();
        // Compares by identity, so editors belonging to another project, or to none, are left out.
        if (editorProject == project) {
          result.add(new EditorOpenRequestId(editor));
        }
      }
    }
    return result;
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    // Asserts that the caller holds read access before it queries the document manager.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
    return fileDocManager.isFileModified(file);
  }

  @Override
  @Nullable
  public String getText(@NotNull VirtualFile file) {
    // Null when the file has no document; otherwise the text is built by the two-argument
    // overload.
    Document document = getDocument(file);
    if (document == null) {
      return null;
    }
    return getText(file, document);
  }

  @Override
  @NotNull
  public String getText(@NotNull VirtualFile file, @NotNull Document document) {
    final String text = document.getText();
    // A fragment file is spliced back into its parent at the parent offset, so the whole parent
    // text is returned. Example: parent "ab", offset 1, fragment "X" gives "aXb".
    if (file instanceof OCFragmentVirtualFile) {
      CharSequence parentFileContent = ((OCFragmentVirtualFile)file).getParentFileContent();
      final int parentOffset = ((OCFragmentVirtualFile)file).getParentOffset();
      return parentFileContent.subSequence(0, parentOffset) + text + parentFileContent.subSequence(parentOffset, parentFileContent.length());
    }
    return text;
  }

  @Override
  @Nullable
  public Pair<ClionCompileCommandParams, String> getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                       @NotNull Project project,
                                                                       @NotNull VirtualFile file,
                                                                       @NotNull String pathToMacrosFile) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final OCPsiFile ocFile = getOCPsiFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    // No command is built until the project's symbol tables are loaded; the method returns null
    // meanwhile.
    if (!FileSymbolTablesCache.areSymbolsLoaded(project)) {
      ClangUtils.warnClangd(LOG, "Cannot get compilation command for file [" + file.getPath() + "] if symbols are not loaded");
      return null;
    }

    final ClangCompilationInfo clangCompileInfo = createCompilationInfoFor(ocFile, file);
    if (clangCompileInfo == null) {
      ClangUtils.warnClangd(LOG, "Failed to get or create compile command for file " + file.getPath());
      return null;
    }

    ClangUtils.ClangCompilationCommand clangCommand;
    try {
      clangCommand = ClangUtils.createCompilationCommand(ocFile, clangCompileInfo, false);
    }
    catch (IOException ex) {
      // An I/O failure is logged as an error, not as a clangd warning, and the method gives no
      // command.
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    List<String> compilerOptions = new ArrayList<>();
    // User-defined commands stored on the project, keyed by the command's input file, replace the
    // whole built argument list, including the executable, the macros file and the entry file.
    final Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (userCompilationCommands != null && userCompilationCommands.containsKey(clangCommand.inputFile)) {
      compilerOptions.addAll(userCompilationCommands.get(clangCommand.inputFile));
    }
    else {
      // Built order: executable first, then flags that turn off the standard include and library
      // directories, then the prepared settings options, then the macros file, with the entry file
      // last.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nostdlibinc");
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");
      compilerOptions.add("-clion-take-last-input");
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions);
      // The -imacros flag and its path form a single argument with no separator.
      compilerOptions.add("-imacros" + FileUtil.toSystemDependentName(pathToMacrosFile));
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.entryFile));
    }

    // An empty defines string is reported as null, so callers see either real definitions or
    // nothing.
    String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;
    // Both the input file and the entry file are turned into URIs by the given converter; the
    // working directory and options are passed as they are.
    final ClionCompileCommandParams compileCommandParams = new ClionCompileCommandParams(
      converter.toUri(clangCommand.inputFile), converter.toUri(clangCommand.entryFile), clangCommand.workingDir, compilerOptions, "/dev/null");
    return Pair.create(compileCommandParams, macroDefinitions);
  }

  /**
   * Appends each option of original to transformed in the same order and converts paths to the
   * platform separator. nextIsPathOption carries state from one option to the next when the path
   * is in a separate argument. Example on Windows: ["--include-directory", "a/b", "-std:c++17",
   * "-Ix/y"] becomes ["--include-directory", "a\b", "-std=c++17", "-Ix\y"]. The argument after a
   * NextWithPath option is always treated as a path, even if it starts with "-std:". A trailing
   * NextWithPath option leaves the flag set, with no effect.
   */
  static void addPreparedCompilerOptions(@NotNull List<String> transformed, @NotNull List<String> original) {
    boolean nextIsPathOption = false;
    for (String option : original) {
      if (nextIsPathOption) {
        option = FileUtil.toSystemDependentName(option);
        nextIsPathOption = false;
      }
      // Rewrite "-std:xxx" into "-std=xxx"
      else if (option.startsWith("-std:")) {
        // Only the first colon changes, so "-std:c++latest" becomes "-std=c++latest".
        option = option.replaceFirst(":", "=");
      }
      else {
        switch (getPathOptType(option)) {
          case NextWithPath: nextIsPathOption = true; break;
          // The whole argument is converted, flag included, which leaves flag letters unchanged.
          case ThisWithPath: option = FileUtil.toSystemDependentName(option); break;
          case NotAPathOpt: break;
        }
      }

      transformed.add(option);
    }
  }

  /**
   * "-I-" is checked first because it starts with "-I" but carries no path. Bare long spellings
   * take their path from the next argument. The listed prefixes carry the path inside the same
   * argument, either joined or after '='. "-iwithprefixbefore" is already caught by the
   * "-iwithprefix" prefix, with the same result.
   */
  static @NotNull PathOptType getPathOptType(@NotNull String option) {
    if (option.equals("-I-")) {
      return PathOptType.NotAPathOpt;
    }
    if (option.equals("--include-directory") ||
        option.equals("--include-directory-after") ||
        option.equals("--include-prefix") ||
        option.equals("--include-with-prefix") ||
        option.equals("--include-with-prefix-after") ||
        option.equals("--include-with-prefix-before")) {
      return PathOptType.NextWithPath;
    }
    if (option.startsWith("-I") ||
        option.startsWith("--include-directory=") ||
        option.startsWith("-F") ||

        option.startsWith("-idirafter") ||
        option.startsWith("--include-directory-after=") ||
        option.startsWith("-iframework") ||
        option.startsWith("-iquote") ||
        option.startsWith("-isystem") ||

        option.startsWith("-iprefix") ||
        option.startsWith("--include-prefix=") ||
        option.startsWith("-iwithprefix") ||
        option.startsWith("--include-with-prefix-after=") ||
        option.startsWith("--include-with-prefix=") ||
        option.startsWith("-iwithprefixbefore") ||
        option.startsWith("--include-with-prefix-before=") ||

        option.startsWith("-isysroot") ||

        option.startsWith("-iwithsysroot")) {
      return PathOptType.ThisWithPath;
    }
    return PathOptType.NotAPathOpt;
  }

  /**
   * Tells addPreparedCompilerOptions where an option's path sits: in this argument, in the next
   * one, or nowhere.
   */
  enum PathOptType {
    ThisWithPath,
    NextWithPath,
    NotAPathOpt
  }

  @Override
  @Nullable
  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file) {
    OCPsiFile ocFile = getOCPsiFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }
    return getUnusedIncludesInspectionMode(ocFile);
  }

  @Override
  public boolean isDFAEnabled(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    // False when the file has no PSI file; otherwise the inspection utility decides.
    return psiFile != null && OCInspectionUtil.isClangdDFAEnabled(psiFile);
  }

  @NotNull
  private static UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull OCPsiFile ocFile) {
    Class<? extends OCInspection> inspectionClass = OCInspectionUtil.getUnusedInspectionClass(ocFile);
    if (!OCInspectionUtil.isInspectionEnabled(ocFile, inspectionClass)) {
      return UnusedIncludesInspectionMode.Off;
    }
    if (inspectionClass.equals(OCUnusedIncludeDirectiveInspection.class)) {
      String shortName = OCInspectionUtil.getInspectionShortName(inspectionClass);
      HighlightDisplayKey key = shortName != null ? HighlightDisplayKey.find(shortName) : null;
      if (key != null) {
        InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(ocFile.getProject()).getCurrentProfile();
        InspectionToolWrapper tool = inspectionProfile.getInspectionTool(key.toString(), ocFile.getProject());
        if (tool != null && tool.getTool() instanceof OCUnusedIncludeDirectiveInspection) {
          OCUnusedIncludeDirectiveInspection inspection = (OCUnusedIncludeDirectiveInspection)tool.getTool();
          if (!inspection.showInHeaders && ocFile.isHeader()) {
            return UnusedIncludesInspectionMode.Off;
          }
          switch (inspection.strategy) {
            case RemoveCompletelyUnused:
              return UnusedIncludesInspectionMode.RemoveCompletelyUnused;
            case RemoveNotDirectlyUsed:
              return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed;
            case RemoveNotRequired:
              return UnusedIncludesInspectionMode.RemoveNotRequired;
          }
        }
      }
    }
    return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed;
  }

  @Override
  @Nullable
  public ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    final OCPsiFile ocFile = getOCPsiFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    // With no inspection only a warning is logged, and preferring .clang-tidy files falls back to
    // false.
    ClangTidyInspection inspection = ClangTidyUtil.getInspection(ocFile, project);
    if (inspection == null) {
      ClangUtils.warnClangd(LOG, "Failed to get 'preferClangTidyFilesOverIDESettings' option, default one will be used");
    }
    boolean preferClangTidyFilesOverIDESettings = inspection != null && inspection.isPreferClangTidyFilesOverIDESettings();

    // Two configurations are built: false gives the user's clang-tidy checks, true gives the IDE's
    // own checks.
    String clangTidyConfig = getClangTidyConfig(project, ocFile, false);
    String ourClangTidyConfig = getClangTidyConfig(project, ocFile, true);

    // Returns null only when both configurations are empty; one non-empty side is enough to send
    // parameters.
    if (StringUtil.isEmpty(clangTidyConfig) && StringUtil.isEmpty(ourClangTidyConfig)) {
      return null;
    }
    else {
      // The IDE's own config comes first, then the user config.
      return new ClionClangTidyConfigParams(ourClangTidyConfig, clangTidyConfig, preferClangTidyFilesOverIDESettings);
    }
  }

  @Override
  @NotNull
  public ClionClangNamehintConfigParams getNamehintConfig() {
    // Takes a snapshot of the current inlay hint settings; each option's value is read with get()
    // when this method is called.
    ClangInlayParameterHintsProvider inlayProvider =
      ClangInlayParameterHintsProvider.Companion.getInstance();
    return new ClionClangNamehintConfigParams(inlayProvider.isEnabled(),
                                              inlayProvider.isShowHintsForEnumConstants().get(),
                                              inlayProvider.isShowHintsForConstructorExpressions().get(),
                                              inlayProvider.isShowHintsForMacroExpressions().get(),
                                              inlayProvider.isShowHintsForNonConstReferences().get());
  }

  @Override
  @Nullable
  public Long getPsiModificationCounter(@NotNull Project project) {
    PsiModificationTracker psiModificationTracker = PsiModificationTracker.SERVICE.getInstance(project);
    // Null when the project has no modification tracker service.
    return psiModificationTracker != null ? psiModificationTracker.getModificationCount() : null;
  }

  @Nullable
  private static OCPsiFile getOCPsiFile(@NotNull Project project, @NotNull VirtualFile file) {
    // Each of the two failure steps logs its own warning, so the log shows whether the PSI file
    // was missing or was not an OCPsiFile.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get PSI file for file: " + file.getPath());
      return null;
    }
    OCPsiFile ocFile = OCLanguageUtils.asOCPsiFile(psiFile);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "PSI file is not OCPsiFile: " + file.getPath());
      return null;
    }
    return ocFile;
  }

  @NotNull
  private static String getClangTidyConfig(@NotNull final Project project,
                                           @NotNull final PsiFile file,
                                           boolean takeOurClangTidyConfig) {
    // A config string stored on the project under the matching key overrides everything below and
    // is used as the checks with no check options.
    String forcedConfig =
      project.getUserData(takeOurClangTidyConfig ? CLION_CLANG_TIDY_CONFIG : ClangIdeFacade.CLANG_TIDY_CONFIG);
    if (forcedConfig != null) {
      return ClangTidyUtil.getClangTidyConfig(forcedConfig, Collections.emptyList());
    }
    // Checks come from inspections only when clang-tidy runs through clangd and no custom
    // clang-tidy path is set; otherwise "-*" turns all checks off.
    if (ClangUtils.isClangTidyViaClangdOn(project) && ClangTidyUtil.getCustomClangTidyPath() == null) {
      if (takeOurClangTidyConfig) {
        OurClangTidyInspection[] ourClangTidyInspections = ClangTidyUtil.getOurInspections(true, file, project);
        // "-*" turns off every default check, then each IDE inspection's check name turns one back
        // on. Example: checks a and b give "-*,a,b".
        List<String> checks = ContainerUtil.newArrayList("-*");
        checks.addAll(ContainerUtil.map(ourClangTidyInspections, ourInspection -> ourInspection.getCheckName()));
        List<ClangTidyCheckOption> checkOptions = new ArrayList<>();
        // Check options of all the IDE inspections are merged into one list.
        Arrays.stream(ourClangTidyInspections).forEach(s -> checkOptions.addAll(s.getClangTidyCheckOptions()));
        return ClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","), checkOptions);
      } else {
        ClangTidyInspection clangTidyInspection = ClangTidyUtil.getInspection(file, project);
        if (clangTidyInspection != null) {
          // "-clion-*,-bugprone-suspicious-include" is appended to the user's checks, so those
          // checks never run from the user config.
          String checks = ClangTidyUtil.concatClangTidyChecks(clangTidyInspection.getClangTidyChecks(), "-clion-*,-bugprone-suspicious-include");
          return ClangTidyUtil.getClangTidyConfig(checks, clangTidyInspection.getClangTidyCheckOptions());
        }
        // Without a clang-tidy inspection, default checks run, except clion-*.
        return ClangTidyUtil.getClangTidyConfig("-clion-*", ContainerUtil.emptyList());
      }
    }
    else {
      return ClangTidyUtil.getClangTidyConfig("-*", ContainerUtil.emptyList());
    }
  }

  @Nullable
  private static ClangCompilationInfo createCompilationInfoFor(@NotNull OCPsiFile ocFile, @NotNull VirtualFile virtualFile) {
    Project project = ocFile.getProject();
    final OCLanguageKind languageKind = ocFile.getKind();
    final OCResolveRootAndConfiguration rrAndConfig = OCInclusionContextUtil.getResolveRootAndActiveConfiguration(virtualFile, project);
    final OCResolveConfiguration configuration = rrAndConfig.getConfiguration();
    final VirtualFile rootVirtualFile = rrAndConfig.getRootFile();
    if (configuration != null && rootVirtualFile != null) {
      OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, rootVirtualFile);
      OCCompilerKind compiler = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : OCCompilerKind.UNKNOWN;
      File compilerExecutable = compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
      File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
      final List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
      return new ClangCompilationInfo(project, configuration, compilerSettings, compiler, compilerExecutable, compilerWorkingDir,
                                      rootVirtualFile, headerPaths, languageKind);
    }

    return null;
  }
}
