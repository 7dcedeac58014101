/*
 * Connects the clangd client to IDE state: it maps URLs to virtual files and documents, finds the
 * editors showing a file, builds compilation commands from the workspace resolve configuration,
 * and assembles Clazy, DFA and clang-tidy settings for a file from the inspection profile or from
 * project user-data overrides. Both compilation-command methods go through getResolveInfoForFile,
 * which this class always completes immediately. Outgoing messages go to one single-thread
 * executor created in the constructor; once stop() shuts it down, new messages are dropped and
 * queued ones exit without running.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClazyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTidyConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClazyInspection;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.dfa.OCDFAInspectionConfigUtil;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default implementation of {@link ClangIdeFacade}.
 */
public class ClangIdeFacadeImpl implements ClangIdeFacade {

  /**
   * Runs message tasks one at a time, in submission order; its shutdown flag also ends the retry
   * loop inside each queued task.
   */
  @NotNull
  private final ExecutorService myMessagingService;

  /**
   * The descriptor is used only in the thread name, so threads from several daemons can be told
   * apart.
   */
  public ClangIdeFacadeImpl(@NotNull @NonNls String descriptor) {
    myMessagingService = ConcurrencyUtil.newSingleThreadExecutor("ClangdMessagingThread [" + descriptor + "]");
  }

  @Override
  @Nullable
  public VirtualFile getVirtualFile(@NotNull @NonNls String url) {
    // Yields null when no file is registered for the URL.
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
    // Only an already cached document is used, so asking about a file that has no loaded document
    // returns an empty list instead of loading it.
    final Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      // Editors from other projects are filtered out; each remaining editor on the document gives
      // one request id.
      return EditorFactory.getInstance().editors(document)
        .filter(e -> e.getProject() == project).map(EditorOpenRequestId::new)
        .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    final FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
    return fileDocManager.isFileModified(file);
  }

  @Override
  @Nullable
  public ClangFileFacade getFileFacade(@NotNull VirtualFile file) {
    Document document = getDocument(file);
    // Files with no document yield null rather than a facade.
    if (document == null) return null;
    return getFileFacade(file, document);
  }

  @NotNull
  @Override
  public ClangFileFacade getFileFacade(@NotNull VirtualFile file, @NotNull Document document) {
    // A new facade is built on each call and wraps only the document; the file argument is not
    // stored.
    return new ClangFileFacadeImpl(document);
  }

  protected @NotNull Pair<@Nullable OCResolveConfiguration, @Nullable OCLanguageKind>
  getResolveConfigurationAndKindForFile(@NotNull Project project, @NotNull VirtualFile vf) {
    // Among all configurations that include the file, the preselected one is taken if there is
    // one, otherwise a suitable one; either result may be null.
    List<OCResolveConfiguration> confs = OCWorkspace.getInstance(project).getConfigurationsForFile(vf);
    OCResolveConfiguration conf = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, confs).first;
    // The language kind comes only from the file name's extension, not from the chosen
    // configuration.
    OCLanguageKind kind = OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, vf.getName());
    return Pair.create(conf, kind);
  }

  /**
   * Protected so an override can compute the result later; this version always returns an already
   * completed future.
   */
  protected CompletableFuture<ClangUtils.@Nullable ResolveInfo> getResolveInfoForFile(@NotNull Project project, @NotNull VirtualFile vf) {
    Pair<OCResolveConfiguration, OCLanguageKind> ctxKind =
      getResolveConfigurationAndKindForFile(project, vf);
    OCResolveConfiguration config = ctxKind.first;
    OCLanguageKind kind = ctxKind.second;

    ClangUtils.ResolveInfo resolveInfo = null;
    // A resolve info is built only when both configuration and kind are known; otherwise the
    // future holds null.
    if (config != null && kind != null) {
      resolveInfo = new ClangUtils.ResolveInfo(config, vf, kind, false);
    }
    return CompletableFuture.completedFuture(resolveInfo);
  }

  @Override
  public @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                  @NotNull Project project,
                                                                  @NotNull VirtualFile file,
                                                                  @NotNull @NonNls String pathToMacrosFile,
                                                                  @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // Callers must already hold read access; the check fails fast otherwise.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // getNow(null) never blocks: if an override's future has not finished yet, the command is
    // built with a null resolve info.
    ClangUtils.ResolveInfo resolveInfo = getResolveInfoForFile(project, file).getNow(null);
    return ClangUtils.getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext, resolveInfo);
  }

  @Override
  public CompletableFuture<@Nullable ClangdCompilationCommand> getCompilationCommandAsync(@NotNull ClangUrlConverter converter,
                                                                                          @NotNull Project project,
                                                                                          @NotNull VirtualFile file,
                                                                                          @NotNull String pathToMacrosFile,
                                                                                          @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // The command is built once the resolve info is ready, on the thread that completes the
    // future, or on the caller's thread if it is already done.
    return getResolveInfoForFile(project, file).thenApply(ri ->
      ClangUtils.getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext, ri));
  }

  @Override
  @Nullable
  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file) {
    // The same mode is returned for every project and file.
    return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed;
  }

  @Override
  @Nullable
  public CLionClazyConfigParams getClazyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      ClangUtils.warnClangd(CidrLogService.LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    ClazyInspection inspection = CommonClangTidyUtil.getClazyInspection(psiFile, project);
    // Null when the Clazy inspection is missing or not enabled for this file; otherwise its check
    // list is passed through.
    return inspection != null && CommonClangTidyUtil.isToolEnabled(inspection, psiFile, project)
      ? new CLionClazyConfigParams(inspection.getClazyChecks()) : null;
  }

  @Override
  public ClionClangDFAConfigParams getDFAOptions(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    // The CLANG_DFA_CONFIG project user data overrides the inspection profile: an empty Optional
    // forces null, a present value is returned as is, and only a missing key falls through to the
    // profile.
    Optional<ClionClangDFAConfigParams> dfaConfigParams = project.getUserData(CLANG_DFA_CONFIG);
    if (dfaConfigParams != null) {
      if (dfaConfigParams.isEmpty()) return null;
      else return dfaConfigParams.get();
    }
    // Without an override, DFA settings exist only when clangd DFA is enabled for this PSI file,
    // carrying its header-functions mode.
    if (psiFile != null && OCDFAInspectionConfigUtil.isClangdDFAEnabled(psiFile)) {
      return new ClionClangDFAConfigParams(OCDFAInspectionConfigUtil.isInspectHeaderFunctionsMode(psiFile));
    }
    return null;
  }

  @Override
  @Nullable
  public ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      ClangUtils.warnClangd(CidrLogService.LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    ClangTidyInspection clangTidyInspection = CommonClangTidyUtil.getClangTidyInspection(psiFile, project);
    // A missing inspection is only logged; preferClangTidyFiles then defaults to false.
    if (clangTidyInspection == null) {
      ClangUtils.warnClangd(CidrLogService.LOG,
                            "Failed to get 'preferClangTidyFilesOverIDESettings' option, default one will be used");
    }

    boolean preferClangTidyFiles = clangTidyInspection != null &&
                                   clangTidyInspection.isPreferClangTidyFilesOverIDESettings();

    // Two separate configurations are built: the regular clang-tidy one and the one for the IDE's
    // own checks.
    String clangTidyConfig = getClangTidyConfig(project, psiFile, false);
    String ourClangTidyConfig = getClangTidyConfig(project, psiFile, true);

    // Params are dropped only when both configurations are empty; one non-empty half is enough to
    // send both.
    return StringUtil.isEmpty(clangTidyConfig) && StringUtil.isEmpty(ourClangTidyConfig)
           ? null : new ClionClangTidyConfigParams(ourClangTidyConfig, clangTidyConfig, preferClangTidyFiles);
  }

  @Nullable
  private static String getClangTidyConfig(Project project, PsiFile file, Boolean takeOurClangTidyConfig) {
    String forcedConfig = takeOurClangTidyConfig ? project.getUserData(CLION_CLANG_TIDY_CONFIG)
                                                 : project.getUserData(CLANG_TIDY_CONFIG);
    // Forced check options are read only for the IDE's own configuration; the regular forced
    // config always gets an empty option list.
    List<ClangTidyCheckOption> forcedOptions = takeOurClangTidyConfig ? project.getUserData(CLION_CLANG_TIDY_OPTIONS)
                                                                      : null;

    if (forcedConfig != null) {
      return CommonClangTidyUtil.getClangTidyConfig(forcedConfig, forcedOptions != null ? forcedOptions : ContainerUtil.emptyList());
    }
    if (ClangUtils.isClangTidyViaClangdOn(project) && CommonClangTidyUtil.getCustomClangTidyPath() == null) {
      if (takeOurClangTidyConfig) {
        List<OurClangTidyInspection> ourClangTidyInspections = CommonClangTidyUtil.getOurInspections(true, file, project);
        // Starting with -* turns off every check so that only the listed inspections run; for
        // inspections with checks a and b the string becomes -*,a,b, with the MISRA checks
        // appended after them if that tool is enabled.
        List<String> checks = new SmartList<>("-*");
        checks.addAll(ContainerUtil.map(ourClangTidyInspections, OurClangTidyInspection::getCheckName));
        List<ClangTidyCheckOption> checkOptions = new ArrayList<>();
        for (OurClangTidyInspection inspection : ourClangTidyInspections) {
          // Options of all these inspections are merged into one list that goes into the same
          // configuration.
          checkOptions.addAll(inspection.getClangTidyCheckOptions());
        }
        MisraInspection misraInspection = CommonClangTidyUtil.getMisraInspection(file, project);
        if (misraInspection != null && CommonClangTidyUtil.isToolEnabled(misraInspection, file, project)) {
          checks.add(misraInspection.getAllMisraChecks());
        }

        return CommonClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","), checkOptions);
      }
      else {
        ClangTidyInspection clangTidyInspection = CommonClangTidyUtil.getClangTidyInspection(file, project);
        if (clangTidyInspection != null) {
          // A disabled clang-tidy inspection yields null for the regular half, though the other
          // half may still be sent.
          if (!CommonClangTidyUtil.isToolEnabled(clangTidyInspection, file, project)) {
            return null;
          }

          // -clion-* is added to the user's checks so that checks named clion-* are disabled in
          // the regular configuration.
          String checks = CommonClangTidyUtil.concatClangTidyChecks(clangTidyInspection.getClangTidyChecks(),
                                                                    "-clion-*");
          return CommonClangTidyUtil.getClangTidyConfig(checks, clangTidyInspection.getClangTidyCheckOptions());
        }
        else {
          // With no inspection available, the configuration holds only -clion-* and no options.
          return CommonClangTidyUtil.getClangTidyConfig("-clion-*",
                                                        ContainerUtil.emptyList());
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public Long getPsiModificationCounter(@NotNull Project project) {
    PsiModificationTracker psiModificationTracker = PsiModificationTracker.getInstance(project);
    // Null is returned when no tracker is available instead of a count.
    return psiModificationTracker != null ? psiModificationTracker.getModificationCount() : null;
  }

  @Override
  public void sendMessageLater(@NotNull Runnable runnable) {
    // Checked before submitting so that messages sent after stop() are dropped instead of reaching
    // a shut-down executor.
    if (!myMessagingService.isShutdown()) {
      myMessagingService.execute(() -> {
        while (!myMessagingService.isShutdown()) {
          // The read action is canceled when a write action is waiting and then returns false; the
          // task yields to the writers and retries, so the runnable may start more than once and
          // must tolerate being restarted.
          if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(runnable)) {
            return;
          }
          ProgressIndicatorUtils.yieldToPendingWriteActions();
        }
      });
    }
  }

  @Override
  public void stop() {
    // Tasks already queued still get dequeued, but their loop sees the shutdown flag and returns
    // without running the runnable.
    myMessagingService.shutdown();
  }
}
