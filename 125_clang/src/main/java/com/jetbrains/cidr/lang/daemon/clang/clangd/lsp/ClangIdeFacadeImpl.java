/*
 * Connects a clangd LSP session to the IDE. It maps URLs to virtual files and documents, reports
 * the editors showing a file, and builds compilation commands from the file's resolve
 * configuration. It also assembles clazy, DFA and clang-tidy settings, either from inspection
 * profiles or from overrides stored as project user data. Outgoing messages run on one messaging
 * thread, where each is retried under a read action until it finishes or the executor shuts down.
 * The sync and async compilation-command methods share getResolveInfoForFile, which subclasses can
 * override to change how resolve info is obtained.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils.ResolveInfo;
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
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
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

import static com.intellij.openapi.progress.util.ProgressIndicatorUtils.runInReadActionWithWriteActionPriority;
import static com.intellij.openapi.progress.util.ProgressIndicatorUtils.yieldToPendingWriteActions;
import static com.intellij.openapi.util.text.StringUtil.isEmpty;
import static com.intellij.util.containers.ContainerUtil.emptyList;
import static com.intellij.util.containers.ContainerUtil.map;
import static com.jetbrains.cidr.CidrLogService.LOG;
import static com.jetbrains.cidr.lang.daemon.clang.ClangUtils.warnClangd;
import static com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil.concatClangTidyChecks;
import static com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil.getClazyInspection;
import static com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil.getMisraInspection;
import static com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil.getOurInspections;
import static com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil.isToolEnabled;
import static com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase.calculateMinimalKindByExtension;
import static com.jetbrains.cidr.lang.workspace.OCResolveConfigurations.findPreselectedOrSuitableConfiguration;

public class ClangIdeFacadeImpl implements ClangIdeFacade {

  /**
   * A single-thread executor, so queued messages run one at a time in submission order; stop()
   * shuts it down and sendMessageLater checks that state.
   */
  @NotNull private final ExecutorService myMessagingService;

  /**
   * The descriptor only labels the messaging thread's name, which tells apart the threads of
   * several facade instances.
   */
  public ClangIdeFacadeImpl(@NotNull @NonNls String descriptor) {
    myMessagingService = ConcurrencyUtil.newSingleThreadExecutor("ClangdMessagingThread [" + descriptor + "]");
  }

  @Nullable
  @Override
  public VirtualFile getVirtualFile(@NotNull @NonNls String url) {
    return VirtualFileManager.getInstance().findFileByUrl(url);
  }

  @Nullable
  @Override
  public Document getDocument(@NotNull VirtualFile file) {
    return FileDocumentManager.getInstance().getDocument(file);
  }

  @NotNull
  @Override
  public List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    // getCachedDocument does not load the document; if none is loaded, no editor can be showing
    // the file, so the result is an empty list.
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      // Editors of one document can belong to other open projects, so only those of the given
      // project become open requests.
      return EditorFactory.getInstance().editors(document)
        .filter(editor -> editor.getProject() == project)
        .map(EditorOpenRequestId::new)
        .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
    return fileDocManager.isFileModified(file);
  }

  @Nullable
  @Override
  public ClangFileFacade getFileFacade(@NotNull VirtualFile file) {
    // Returns null when the file has no document, for example when it cannot be shown as text.
    Document document = getDocument(file);
    if (document == null) return null;
    return getFileFacade(file, document);
  }

  @NotNull
  @Override
  public ClangFileFacade getFileFacade(@NotNull VirtualFile file, @NotNull Document document) {
    return new ClangFileFacadeImpl(document);
  }

  /**
   * Takes the preselected or most suitable workspace configuration for the file and the minimal
   * language kind from its extension; if either is missing the resolve info is null. The base
   * version returns an already completed future, which the synchronous caller relies on.
   */
  protected CompletableFuture<@Nullable ResolveInfo> getResolveInfoForFile(@NotNull Project project, @NotNull VirtualFile vf) {
    List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurationsForFile(vf);
    OCResolveConfiguration config = findPreselectedOrSuitableConfiguration(project, configs).first;
    OCLanguageKind kind = calculateMinimalKindByExtension(project, vf.getName());
    ResolveInfo resolveInfo = null;
    if (config != null && kind != null) {
      resolveInfo = new ResolveInfo(config, vf, kind, false);
    }
    return CompletableFuture.completedFuture(resolveInfo);
  }

  @Nullable
  @Override
  public ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                        @NotNull Project project,
                                                        @NotNull VirtualFile file,
                                                        @NotNull @NonNls String pathToMacrosFile,
                                                        @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // Callers must hold read access, since the workspace and configuration lookups below run on
    // the calling thread.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // getNow(null) takes the result only if the future is already complete; an override that
    // returns a still-pending future makes this pass null resolve info to
    // ClangUtils.getCompilationCommand.
    ResolveInfo resolveInfo = getResolveInfoForFile(project, file).getNow(null);
    return ClangUtils.getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext, resolveInfo);
  }

  @Override
  public CompletableFuture<@Nullable ClangdCompilationCommand> getCompilationCommandAsync(@NotNull ClangUrlConverter converter,
                                                                                          @NotNull Project project,
                                                                                          @NotNull VirtualFile file,
                                                                                          @NotNull String pathToMacrosFile,
                                                                                          @NotNull Cpp20ModulesContext cpp20ModulesContext) {
    // Unlike the synchronous variant there is no read-access check; the command is built on
    // whichever thread completes the resolve future, or on the caller's thread if it is already
    // complete.
    return getResolveInfoForFile(project, file).thenApply(ri -> ClangUtils.getCompilationCommand(converter, project, file, pathToMacrosFile, cpp20ModulesContext, ri));
  }

  @Nullable
  @Override
  public UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull Project project, @NotNull VirtualFile file) {
    // The same mode is returned for every project and file.
    return UnusedIncludesInspectionMode.RemoveNotDirectlyUsed;
  }

  @Nullable
  @Override
  public CLionClazyConfigParams getClazyConfig(@NotNull Project project, @NotNull VirtualFile file) {

    // Without a PSI file there is no inspection profile to consult, so the failure is logged and
    // no clazy config is sent.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    ClazyInspection inspection = getClazyInspection(psiFile, project);
    // Null both when the clazy inspection is absent and when it is disabled for this file.
    if (inspection == null ||
        !isToolEnabled(inspection, psiFile, project)) {
      return null;
    }

    return new CLionClazyConfigParams(inspection.getClazyChecks());
  }

  @Override
  public ClionClangDFAConfigParams getDFAOptions(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

    // The user data has three states: absent (null) falls through to the fallback below, an empty
    // Optional means no DFA config is sent, and a present value is used as it is.
    Optional<ClionClangDFAConfigParams> dfaConfigParams = project.getUserData(CLANG_DFA_CONFIG);
    if (dfaConfigParams != null) {
      if (dfaConfigParams.isEmpty()) {
        return null;
      } else {
        return dfaConfigParams.get();
      }
    }

    // Fallback option
    return psiFile != null ? new ClionClangDFAConfigParams(OCDFAInspectionConfigUtil.isGlobalMode(psiFile)) : null;
  }

  @Nullable
  @Override
  public ClionClangTidyConfigParams getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      warnClangd(LOG, "Failed to get OCPsiFile for file " + file.getPath());
      return null;
    }

    ClangTidyInspection inspection = CommonClangTidyUtil.getClangTidyInspection(psiFile, project);
    // A missing inspection only logs a warning; preferClangTidyFiles then defaults to false and
    // the configs are still built.
    if (inspection == null) {
      warnClangd(LOG, "Failed to get 'preferClangTidyFilesOverIDESettings' option, default one will be used");
    }
    boolean preferClangTidyFiles = (inspection != null) && inspection.isPreferClangTidyFilesOverIDESettings();

    // Two configs are built: the standard clang-tidy one and the one for the IDE's own checks. If
    // both are null or empty, no params are returned at all.
    String clangTidyConfig = getClangTidyConfig(project, psiFile, false);
    String ourClangTidyConfig = getClangTidyConfig(project, psiFile, true);

    return (isEmpty(clangTidyConfig) && isEmpty(ourClangTidyConfig)) ? null :
           new ClionClangTidyConfigParams(ourClangTidyConfig, clangTidyConfig, preferClangTidyFiles);
  }

  /**
   * A config forced through project user data wins: the IDE's own config takes
   * CLION_CLANG_TIDY_CONFIG with CLION_CLANG_TIDY_OPTIONS, and the standard one takes
   * CLANG_TIDY_CONFIG with no options. Otherwise a config is derived from inspections only when
   * clang-tidy runs through clangd and no custom clang-tidy path is set.
   */
  @Nullable
  private String getClangTidyConfig(Project project, PsiFile file, Boolean takeOurClangTidyConfig) {
    String forcedConfig = takeOurClangTidyConfig ? project.getUserData(CLION_CLANG_TIDY_CONFIG) : project.getUserData(CLANG_TIDY_CONFIG);
    List<ClangTidyCheckOption> forcedOptions = takeOurClangTidyConfig ? project.getUserData(CLION_CLANG_TIDY_OPTIONS) : null;
    if (forcedConfig != null) {
      return CommonClangTidyUtil.getClangTidyConfig(forcedConfig, forcedOptions != null ? forcedOptions : emptyList());
    }

    if (ClangUtils.isClangTidyViaClangdOn(project) && CommonClangTidyUtil.getCustomClangTidyPath() == null) {
      // We do not want to explicitly provide a config for clang-tidy in clangd if we use a custom tidy.
      // In that case, clangd will inspect .clang-tidy file itself

      if (takeOurClangTidyConfig) {
        List<OurClangTidyInspection> ourClangTidyInspections = getOurInspections(true, file, project);
        // "-*" comes first so that every check is disabled and only the listed ones run; with
        // inspections whose check names are A and B the list joins to "-*,A,B".
        List<String> checks = new SmartList<>("-*");
        checks.addAll(map(ourClangTidyInspections, ourInspection -> ourInspection.getCheckName()));
        List<ClangTidyCheckOption> checkOptions = new ArrayList<>();
        for (OurClangTidyInspection inspection : ourClangTidyInspections) {
          // The options of all enabled inspections are gathered into one list for the single
          // generated config.
          checkOptions.addAll(inspection.getClangTidyCheckOptions());
        }

        MisraInspection misraInspection = getMisraInspection(file, project);
        if (misraInspection != null && isToolEnabled(misraInspection, file, project)) {
          // The MISRA checks are appended as one entry after the inspection names, so they are
          // joined with the same comma separator.
          checks.add(misraInspection.getAllMisraChecks());
        }
        return CommonClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","), checkOptions);
      }

      ClangTidyInspection clangTidyInspection = CommonClangTidyUtil.getClangTidyInspection(file, project);
      if (clangTidyInspection != null) {
        // A disabled clang-tidy inspection means no standard config is sent.
        if (!isToolEnabled(clangTidyInspection, file, project)) return null;
        // "-clion-*" is appended to the user's check list, so checks matching clion-* are excluded
        // from the standard config.
        String checks = concatClangTidyChecks(clangTidyInspection.getClangTidyChecks(), "-clion-*");
        return CommonClangTidyUtil.getClangTidyConfig(checks, clangTidyInspection.getClangTidyCheckOptions());
      } else {
        // Without a clang-tidy inspection a config is still sent, holding only the "-clion-*"
        // exclusion and no options.
        return CommonClangTidyUtil.getClangTidyConfig("-clion-*", emptyList());
      }
    }

    // Reached when clang-tidy via clangd is off or a custom clang-tidy path is set.
    return null;
  }

  @Override
  public @Nullable Long getPsiModificationCounter(@NotNull Project project) {
    PsiModificationTracker psiModificationTracker = PsiModificationTracker.getInstance(project);
    // A null tracker yields a null counter rather than zero.
    return psiModificationTracker != null ? psiModificationTracker.getModificationCount() : null;
  }

  @Override
  public void sendMessageLater(@NotNull Runnable runnable) {

    // Nothing is queued once stop() has been called.
    if (!myMessagingService.isShutdown()) {
      // runInReadActionWithWriteActionPriority returns false when a pending write action cancels
      // the read action; the loop then waits for write actions to finish and retries. Once the
      // executor is shut down the loop exits and the runnable is dropped without running.
      myMessagingService.execute(() -> {
        while (!myMessagingService.isShutdown()) {
          if (runInReadActionWithWriteActionPriority(runnable)) return;
          yieldToPendingWriteActions();
        }
      });
    }
  }

  @Override
  public void stop() {
    // Queued tasks are not cancelled, but each one exits its retry loop as soon as it sees the
    // shutdown state, so messages that have not started are never sent.
    myMessagingService.shutdown();
  }
}
