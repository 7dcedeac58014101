/*
 * Bridges the clangd client and the IDE: it maps file URLs to virtual files, documents and text,
 * builds per-file compile commands, and reports project settings for unused includes, clang-tidy,
 * parameter hints and DFA. A compile command is built by resolving the PSI file, then a resolve
 * configuration, root and language kind, then compiler settings, and finally a clangd argument
 * list with path options rewritten. Outgoing messages run on one single-thread executor, each
 * retried inside a read action until it completes or stop() shuts the executor down. Besides the
 * executor, the only mutable field is a language kind cached for ".h" roots, detected by counting
 * C and C++ sources under the project directory.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.CLionCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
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
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.inspections.OCUnusedIncludeDirectiveInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangIdeFacadeImpl implements ClangIdeFacade {
  private static final Logger LOG = Logger.getInstance(ClangIdeFacadeImpl.class.getName());

  /**
   * Runs the tasks submitted by sendMessageLater one at a time in submission order; stop() shuts
   * it down, after which sendMessageLater submits nothing.
   */
  @NotNull
  private final ExecutorService myMessagingService;
  /**
   * Language kind used for resolve roots whose extension is "h" in any letter case. Volatile so a
   * value stored on one thread is seen by the others; it stays null until a scan finds at least
   * one C or C++ source, so the scan is repeated on later calls until then.
   */
  @Nullable
  private volatile OCLanguageKind myLanguageKindForH;

  public ClangIdeFacadeImpl(@NotNull @NonNls String processDescriptor) {
    // The descriptor only becomes part of the executor thread's name.
    myMessagingService = ConcurrencyUtil.newSingleThreadExecutor("ClangdMessagingThread [" + processDescriptor + "]");
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile(@NotNull @NonNls String filename) {
    // The argument is resolved as a VFS URL rather than a plain path; null comes back when no
    // virtual file matches it.
    return VirtualFileManager.getInstance().findFileByUrl(filename);
  }

  @Override
  @Nullable
  public Document getDocument(@NotNull VirtualFile file) {
    return FileDocumentManager.getInstance().getDocument(file);
  }

  @Override
  @NotNull
  public List<@NotNull OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    // Only an already loaded document is looked at, so a file that has never been loaded yields an
    // empty list without loading it.
    Document cachedDocument = FileDocumentManager.getInstance().getCachedDocument(file);
    if (cachedDocument != null) {
      // Editors of the same document that belong to other projects are filtered out; each
      // remaining editor becomes one request id.
      return EditorFactory.getInstance().editors(cachedDocument)
        .filter(editor -> editor.getProject() == project)
        .map(EditorOpenRequestId::new)
        .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    // Callers must hold read access; otherwise the assertion fails before the modification state
    // is read.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
    // Returns true if the file's document has unsaved changes
    return fileDocManager.isFileModified(file);
  }

  @Nullable
  @Override
  public String getText(@NotNull VirtualFile file) {
    Document document = getDocument(file);
    if (document == null) return null;
    return getText(file, document);
  }

  @Override
  @NotNull
  public String getText(@NotNull VirtualFile file, @NotNull Document document) {
    final String text = document.getText();
    // A fragment's document holds only the fragment, so its text is spliced into the parent
    // content at the parent offset; for example, parent "ab" with offset 1 and fragment "X" gives
    // "aXb".
    if (file instanceof OCFragmentVirtualFile) {
      final CharSequence parentFileContent = ((OCFragmentVirtualFile)file).getParentFileContent();
      final int parentOffset = ((OCFragmentVirtualFile)file).getParentOffset();
      return parentFileContent.subSequence(0, parentOffset) + text + parentFileContent.subSequence(parentOffset, parentFileContent.length());
    }
    return text;
  }

  @Override
  @Nullable
  public ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                        @NotNull Project project,
                                                        @NotNull VirtualFile file,
                                                        @NotNull @NonNls String clangdMacrosFile) {
    // Callers must hold read access; a missing OC PSI file, missing compilation info or an
    // IOException each end in null, the last one logged as an error.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    OCPsiFile ocFile = getOCPsiFile(project, file);
    if (ocFile == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get OCPsiFile for file " + file.getPath());
      }
      return null;
    }

    CLionCompilationInfo ccInfo = getCLionCompilationInfo(ocFile, file);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      }
      return null;
    }

    final ClangUtils.ClangCompilationCommand clangCommand;
    try {
      clangCommand = ClangUtils.createCompilationCommand(ocFile, ccInfo, false);
    }
    catch (IOException e) {
      LOG.error("Failed to get or create compile command for file " + file.getPath(), e);
      return null;
    }


    List<String> compileCommands = new ArrayList<>();

    // User-defined commands stored on the project, keyed by input file, replace the whole built
    // argument list, so none of the flags below, the macros file or the entry file are added in
    // that case.
    Map<String, List<String>> commands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (commands != null && commands.containsKey(clangCommand.inputFile)) {
      compileCommands.addAll(commands.get(clangCommand.inputFile));
    }
    else {
      // The argument list starts with the compiler executable in system-dependent form.
      compileCommands.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));

      // These flags drop the compiler's built-in include and library search paths, so headers are
      // found only through the options passed below.
      compileCommands.add("-nostdinc");
      compileCommands.add("-nostdlib");
      compileCommands.add("-nostdlibinc");

      compileCommands.add("-ccc-no-implicit-pch-or-pth");
      compileCommands.add("-clion-take-last-input");
      compileCommands.add("-D__CLION_IDE_");
      addPreparedCompilerOptions(compileCommands, clangCommand.compilerOptions);
      // The macros file path is glued to "-imacros" as a single argument, and the entry file is
      // always the last argument.
      compileCommands.add("-imacros" + FileUtil.toSystemDependentName(clangdMacrosFile));

      compileCommands.add(FileUtil.toSystemDependentName(clangCommand.entryFile));
    }

    // An empty or null defines string is passed on as null.
    String defs = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;

    ClionCompileCommandParams params = new ClionCompileCommandParams(
      converter.toUri(clangCommand.inputFile),
      converter.toUri(clangCommand.entryFile),
      clangCommand.workingDir,
      compileCommands,
      "/dev/null"
    );
    Trustworthiness trustworthiness = new Trustworthiness();
    // A guessed compilation info is one whose configuration does not list the chosen root as a
    // source file; see the end of getResolveInfoForFile.
    if (ccInfo.isGuessed()) {
      // mark the command as based on a guessed configuration
      trustworthiness = trustworthiness.with(2);
    }

    return new ClangdCompilationCommand(params, defs, trustworthiness);
  }

  /**
   * ThisWithPath means the option itself carries a path after a prefix, NextWithPath means the
   * following argument is the path, and NotAPathOpt means no path is involved.
   */
  enum PathOptType {ThisWithPath, NextWithPath, NotAPathOpt}

  /**
   * Long options matched exactly; their path is in the next argument.
   */
  @NonNls
  private final static String[] ourPathOpts = new String[]{
    "--include-directory",
    "--include-directory-after",
    "--include-prefix",
    "--include-with-prefix",
    "--include-with-prefix-after",
    "--include-with-prefix-before"
  };
  /**
   * Prefixes matched with startsWith in list order; the first match wins, so "-Ifoo" is classified
   * by "-I".
   */
  @NonNls
  private final static String[] ourPrefixPathOpts = new String[]{
    "-I",
    "--include-directory=",
    "-F",
    "-idirafter",
    "--include-directory-after=",
    "-iframework",
    "-iquote",
    "-isystem",
    "-iprefix",
    "--include-prefix=",
    "-iwithprefix",
    "--include-with-prefix-after=",
    "--include-with-prefix=",
    "-iwithprefixbefore",
    "--include-with-prefix-before=",
    "-isysroot",
    "-iwithsysroot",
    "-imacros"
  };

  /**
   * Appends every option to result, converting path arguments to system-dependent separators and
   * MSVC-style "-std:" to "-std=". For example, ["--include-directory", "a/b", "-std:c++17",
   * "-Ic/d"] becomes ["--include-directory", "a\b", "-std=c++17", "-Ic\d"] on Windows; the whole
   * "-I" argument is converted because the prefix holds no separators.
   */
  private static void addPreparedCompilerOptions(@NotNull List<String> result, @NotNull List<String> clangOptions) {
    boolean nextIsPathOption = false;
    for (String option : clangOptions) {
      String replaced;
      // The flag is set by the previous option and is cleared before use, so only the single
      // argument that follows is treated as a path.
      if (nextIsPathOption) {
        nextIsPathOption = false;
        replaced = FileUtil.toSystemDependentName(option);
      }
      else if (option.startsWith("-std:")) { // convert msvc++ style options
        replaced = option.replaceFirst(":", "=");
      }
      else {
        switch (getPathOptType(option)) {
          case NotAPathOpt: replaced = option; break;
          case ThisWithPath: replaced = FileUtil.toSystemDependentName(option); break;
          case NextWithPath: nextIsPathOption = true; replaced = option; break;
          default: replaced = option; break;
        }
      }
      result.add(replaced);
    }
  }

  @NotNull
  static PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }
  public final static class PathOptInfo {
    @NotNull
    public final PathOptType type;
    @NlsSafe @NotNull
    public final String opt;

    public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }
  @NotNull
  static PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    // "-I-" is excluded first because the "-I" prefix would otherwise classify it as a path
    // option.
    if (option.equals("-I-")) return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    // Exact long forms are tried before prefixes; the returned info carries the matched option
    // text, or the whole option when it is not a path option.
    for(String opt : ourPathOpts) {
      if (option.equals(opt)) {
        return new PathOptInfo(PathOptType.NextWithPath, opt);
      }
    }
    for(String opt : ourPrefixPathOpts) {
      if (option.startsWith(opt)) {
        return new PathOptInfo(PathOptType.ThisWithPath, opt);
      }
    }
    return new PathOptInfo(PathOptType.NotAPathOpt, option);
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
    // DFA counts as enabled only when a PSI file exists for the virtual file and the inspection
    // utility reports clangd DFA as on.
    return psiFile != null && OCInspectionUtil.isClangdDFAEnabled(psiFile);
  }

  @NotNull
  private static UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull OCPsiFile ocFile) {
    // The inspection class depends on the file; when that inspection is disabled the mode is Off.
    // Only OCUnusedIncludeDirectiveInspection has its settings read; any other class, or a failed
    // key or tool lookup, falls through to the default below.
    Class<? extends OCInspection> unusedInspectionClass = OCInspectionUtil.getUnusedInspectionClass(ocFile);
    if (!OCInspectionUtil.isInspectionEnabled(ocFile, unusedInspectionClass)) {
      return UnusedIncludesInspectionMode.Off;
    }

    if (unusedInspectionClass.equals(OCUnusedIncludeDirectiveInspection.class)) {
      String shortName = OCInspectionUtil.getInspectionShortName(unusedInspectionClass);
      HighlightDisplayKey key = shortName != null ? HighlightDisplayKey.find(shortName) : null;

      if (key != null) {
        InspectionProfile profile = InspectionProjectProfileManager.getInstance(ocFile.getProject()).getCurrentProfile();
        final InspectionToolWrapper tool = profile.getInspectionTool(key.toString(), ocFile.getProject());
        if (tool != null && tool.getTool() instanceof OCUnusedIncludeDirectiveInspection) {
          OCUnusedIncludeDirectiveInspection inspection = (OCUnusedIncludeDirectiveInspection)tool.getTool();
          // With showInHeaders turned off, headers get Off whatever the strategy is.
          if (!inspection.showInHeaders && ocFile.isHeader()) {
            return UnusedIncludesInspectionMode.Off;
          }

          // Each of the three strategies maps to the mode of the same name; any other value falls
          // through to the default.
          switch (inspection.strategy) {
            case RemoveNotDirectlyUsed:
              return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed;
            case RemoveCompletelyUnused:
              return UnusedIncludesInspectionMode.RemoveCompletelyUnused;
            case RemoveNotRequired:
              return UnusedIncludesInspectionMode.RemoveNotRequired;
          }
        }
      }
    }
    return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed; // default
  }

  @Override
  @Nullable
  public ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    OCPsiFile ocFile = getOCPsiFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    boolean preferClangTidyFilesOverIDESettings;
    // When the clang-tidy inspection cannot be found, the preference falls back to false.
    ClangTidyInspection clangTidy = ClangTidyUtil.getInspection(ocFile, project);
    if (clangTidy == null) {
      ClangUtils.warnClangd(LOG, "Failed to get 'preferClangTidyFilesOverIDESettings' option, default one will be used");
    }
    preferClangTidyFilesOverIDESettings = clangTidy != null && clangTidy.isPreferClangTidyFilesOverIDESettings();

    // Two configs are built: one for the regular clang-tidy checks (false) and one for the IDE's
    // own checks (true). Null is returned only when both come back empty.
    String clangTidyConfig = getClangTidyConfig(project, ocFile, false);
    String clionClangTidyConfig = getClangTidyConfig(project, ocFile, true);

    if (StringUtil.isEmpty(clangTidyConfig) && StringUtil.isEmpty(clionClangTidyConfig)) {
      return null;
    }

    return new ClionClangTidyConfigParams(
      clionClangTidyConfig,
      clangTidyConfig,
      preferClangTidyFilesOverIDESettings
    );
  }

  @Override
  @NotNull
  public ClionClangNamehintConfigParams getNamehintConfig() {
    // The provider is read on every call, so each call returns the current hint settings.
    ClangInlayParameterHintsProvider provider = ClangInlayParameterHintsProvider.Companion.getInstance();
    return new ClionClangNamehintConfigParams(
      provider.isEnabled(),
      provider.isShowHintsForEnumConstants().get(),
      provider.isShowHintsForConstructorExpressions().get(),
      provider.isShowHintsForMacroExpressions().get(),
      provider.isShowHintsForNonConstReferences().get()
    );
  }

  @Nullable
  @Override
  public Long getPsiModificationCounter(@NotNull Project project) {
    // Null when the tracker service is unavailable; otherwise the project-wide PSI modification
    // count.
    PsiModificationTracker instance = PsiModificationTracker.SERVICE.getInstance(project);
    return instance != null ? instance.getModificationCount() : null;
  }

  @Override
  public void sendMessageLater(@NotNull Runnable runnable) {
    // Once stop() has been called, new messages are dropped instead of being submitted.
    if (!myMessagingService.isShutdown()) {
      myMessagingService.execute(
        () -> {
          while (!myMessagingService.isShutdown()) {
            // The read action returns false when a pending write action cancels it; the loop then
            // waits for that write action and runs the runnable again from the start, so a
            // runnable must tolerate being restarted. Retrying ends on success or shutdown.
            if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(runnable)) break;
            ProgressIndicatorUtils.yieldToPendingWriteActions();
          }
        }
      );
    }
  }

  @Override
  public void stop() {
    // Already queued tasks still start, but their loop condition is false after shutdown, so their
    // runnables never run; a runnable in progress finishes its current attempt.
    myMessagingService.shutdown();
  }

  @Nullable
  private static OCPsiFile getOCPsiFile(@NotNull Project project, @NotNull VirtualFile file) {
    // Each failed step logs a clangd warning and returns null: first no PSI file, then a PSI file
    // that is not an OC file.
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
  private static String getClangTidyConfig(@NotNull Project project, @NotNull PsiFile file, boolean isCLionChecks) {
    // A config string stored on the project overrides everything else; stored check options are
    // used only for the IDE-checks variant, and an empty list stands in when none are stored.
    String userDefinedConfig = project.getUserData(isCLionChecks ? CLION_CLANG_TIDY_CONFIG : CLANG_TIDY_CONFIG);
    List<ClangTidyCheckOption> userDefinedOptions = isCLionChecks ? project.getUserData(CLION_CLANG_TIDY_OPTIONS) : null;
    if (userDefinedConfig != null) {
      String result = ClangTidyUtil.getClangTidyConfig(userDefinedConfig, userDefinedOptions != null ? userDefinedOptions : Collections.emptyList());
      assert result != null;
      return result;
    }
    // When clang-tidy via clangd is off or a custom clang-tidy path is set, both variants get
    // "-*", which disables every check.
    if (!ClangUtils.isClangTidyViaClangdOn(project) || ClangTidyUtil.getCustomClangTidyPath() != null) {
      String result = ClangTidyUtil.getClangTidyConfig("-*", ContainerUtil.emptyList());
      assert result != null;
      return result;
    }
    if (isCLionChecks) {
      List<OurClangTidyInspection> ourInspections = ClangTidyUtil.getOurInspections(true, file, project);

      // The IDE-checks variant starts with "-*" and then enables only each of the IDE's own
      // inspection check names, plus the MISRA checks when that inspection is present, joined with
      // commas, e.g. "-*,A,B".
      List<String> checks = ContainerUtil.newArrayList("-*");
      checks.addAll(ContainerUtil.map(ourInspections, ourInspection -> ((OurClangTidyInspection) ourInspection).getCheckName()));

      List<ClangTidyCheckOption> checkOptions = new ArrayList<>();
      for (OurClangTidyInspection ourInspection: ourInspections) {
        checkOptions.addAll(ourInspection.getClangTidyCheckOptions());
      }

      MisraInspection misraInspection = ClangTidyUtil.getMisraInspection(file, project);
      if (misraInspection != null) {
        checks.add(misraInspection.getAllMisraChecks());
      }

      String result = ClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","), checkOptions);
      assert result != null;
      return result;
    }
    else {
      ClangTidyInspection inspection = ClangTidyUtil.getInspection(file, project);
      if (inspection != null) {
        // The regular variant takes the user's checks and appends "-clion-*", so IDE-prefixed
        // checks stay out of it; without an inspection, only "-clion-*" is sent.
        String checks = ClangTidyUtil.concatClangTidyChecks(inspection.getClangTidyChecks(), "-clion-*");
        String result = ClangTidyUtil.getClangTidyConfig(checks, inspection.getClangTidyCheckOptions());
        assert result != null;
        return result;
      }
      else {
        String result = ClangTidyUtil.getClangTidyConfig("-clion-*", ContainerUtil.emptyList());
        assert result != null;
        return result;
      }
    }
  }

  @Nullable
  private CLionCompilationInfo getCLionCompilationInfo(@NotNull OCPsiFile ocFile, @NotNull VirtualFile virtualFile) {
    Project project = ocFile.getProject();

     // Without resolve info there is no compilation info, and getCompilationCommand returns null.
     ResolveInfo info = getResolveInfoForFile(project, ocFile, virtualFile);
     if (info == null) return null;

     OCResolveConfiguration configuration = info.configuration;
     VirtualFile root = info.root;
     OCLanguageKind languageKind = info.languageKind;

     OCCompilerSettings settings = configuration.getCompilerSettings(languageKind, root);

     // A missing compiler kind, executable or working directory is replaced with a placeholder, so
     // the compilation info always receives non-null values.
     OCCompilerKind compilerKind = settings.getCompilerKind() != null ? settings.getCompilerKind() : UnknownCompilerKind.INSTANCE;
     File compilerExecutable = settings.getCompilerExecutable() != null ? settings.getCompilerExecutable() : new File("unknown");
     File compilerWorkingDir = settings.getCompilerWorkingDir() != null ? settings.getCompilerWorkingDir() : new File("");

     List<HeadersSearchPath> searchPaths = settings.getHeadersSearchPaths();

     return new CLionCompilationInfo(project, configuration, settings, compilerKind, compilerExecutable,
                                     compilerWorkingDir, root, searchPaths, languageKind, info.guessed);
  }

  @Nullable
  private ResolveInfo getResolveInfoForFile(@NotNull Project project, @NotNull OCPsiFile ocFile, @NotNull VirtualFile vf) {
    OCResolveConfiguration configuration = null;
    VirtualFile root = null;
    OCLanguageKind languageKind = null;

    // The active resolve root and configuration are asked for only when symbols are loaded.
    // Cancellation is rethrown so it still aborts the caller; any other failure is swallowed and
    // resets all three values, so the fallback below runs.
    if (FileSymbolTablesCache.areSymbolsLoaded(project)) {
      try {
        OCResolveRootAndConfiguration rrc = OCInclusionContextUtil.getResolveRootAndActiveConfiguration(vf, project);
        configuration = rrc.getConfiguration();
        root = rrc.getRootFile();
        languageKind = ocFile.getKind();
      }
      catch (ProcessCanceledException procEx) {
        throw procEx;
      }
      catch (Throwable ignored) {
        configuration = null;
        root = null;
        languageKind = null;
      }
    }

    // Fallback: among the roots that include the file, the first one with a preselected
    // configuration is chosen, and its language kind is taken from its file name.
    if (configuration == null || root == null || languageKind == null) {
      Collection<VirtualFile> roots = OCImportGraph.getInstance(project).findAllRootsThatInclude(vf, false);

      for (VirtualFile candidate: roots) {
        OCResolveConfiguration verifierConfig = OCInclusionContextUtil.doGetPreselectedConfiguration(candidate, project);
        if (verifierConfig != null) {
          configuration = verifierConfig;
          root = candidate;
          languageKind = OCLanguageKindCalculator.calculateMinimalKindByExtension(project, candidate.getName());

          String fileExtLC = candidate.getExtension() != null ? candidate.getExtension().toLowerCase(Locale.ENGLISH) : null;
          boolean isCandidateAlwaysHeader = Objects.equals("h", fileExtLC);

          // For a ".h" root the kind from the name is replaced with the project-wide kind, when
          // one has been detected, because the extension alone does not settle C versus C++.
          if (isCandidateAlwaysHeader) {
            OCLanguageKind lang = myLanguageKindForH;
            if (lang == null) {
              lang = detectMostFrequentSourcesKind(project);
              // The detected kind is cached only when it is non-null and the field is still unset
              // at that moment.
              if (lang != null && myLanguageKindForH == null) {
                myLanguageKindForH = lang;
              }
            }

            // If lang is null, the language of `.h` files couldn't be detected yet,
            // so detection is tried again next time.
            if (lang != null) {
              languageKind = lang;
            }
          }

          break;
        }
      }
    }

    // If both approaches leave any of the three values null, the file has no resolve info.
    if (configuration == null || root == null || languageKind == null) {
      return null;
    }

    // The info counts as guessed when the configuration does not list the chosen root as a source
    // file.
    return new ResolveInfo(configuration, root, languageKind, !configuration.hasSourceFile(root));
  }

  private static boolean isCppSource(@NotNull String name) {
    // Callers pass a lower-cased file name, so these suffix checks do not see upper-case
    // extensions.
    return StringUtils.endsWith(name, ".c++") || StringUtils.endsWith(name, ".cc")
           || StringUtils.endsWith(name, ".cpp") || StringUtils.endsWith(name, ".cxx");
  }

  private static boolean isCSource(@NotNull String name) {
    return StringUtils.endsWith(name, ".c");
  }

  @Nullable
  private static OCLanguageKind detectMostFrequentSourcesKind(@NotNull Project project) {
    // Counts C++ and C sources under the guessed project directory and returns the kind that is
    // more common. Ties go to C, e.g. 2 and 2 give C, while 5 C++ and 3 C give CPP; with no source
    // of either kind, or no project directory, the result is null.
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }

    long startTime = System.currentTimeMillis();
    AtomicInteger cppFilesNumber = new AtomicInteger(0);
    AtomicInteger cFilesNumber = new AtomicInteger(0);

    File projectDirFile = projectDir.toNioPath().toFile();

    // Skip CMake compiler identification sources
    FileUtil.visitFiles(projectDirFile, f -> {
      // Lets a cancelled progress abort the scan by throwing from inside the visitor.
      ProgressManager.checkCanceled();
      String fLC = f.getName().toLowerCase(Locale.ENGLISH);
      // Files named after CMake compiler-identification sources are skipped, so they do not count
      // toward either language.
      if (!(fLC.startsWith("cmakecxxcompilerid") || fLC.startsWith("cmakeccompilerid"))) {
        boolean isCpp = ClangIdeFacadeImpl.isCppSource(fLC);
        if (isCpp) {
          cppFilesNumber.incrementAndGet();

        }
        else {
          boolean isC = ClangIdeFacadeImpl.isCSource(fLC);
          if (isC) {
            cFilesNumber.incrementAndGet();
          }
        }
      }

      // Stop visiting files after 3 seconds
      return (System.currentTimeMillis() - startTime) < 3000;
    });

    // The visitor returns false once 3000 ms have passed, ending the walk, so a large tree is
    // judged on the files seen up to that point.
    boolean isUnknown = cppFilesNumber.get() == 0 && cFilesNumber.get() == 0;
    return isUnknown ? null : (cppFilesNumber.get() > cFilesNumber.get() ? CLanguageKind.CPP : CLanguageKind.C);
  }
  /**
   * Immutable result of getResolveInfoForFile, whose fields are all non-null, used to build the
   * compilation info.
   */
  private static class ResolveInfo {
    @NotNull public final OCResolveConfiguration configuration;
    @NotNull public final VirtualFile root;
    @NotNull public final OCLanguageKind languageKind;
    public final boolean guessed;

    private ResolveInfo(@NotNull OCResolveConfiguration configuration, @NotNull VirtualFile root, @NotNull OCLanguageKind languageKind, boolean guessed) {
      this.configuration = configuration;
      this.root = root;
      this.languageKind = languageKind;
      this.guessed = guessed;
    }
  }
}
