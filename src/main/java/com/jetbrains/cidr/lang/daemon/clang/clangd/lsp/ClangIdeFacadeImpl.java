/*
 * Serves as the IDE-side source of data for a clangd client. It maps URLs to virtual files and
 * documents, reports the editors open on a file, and builds the compilation command and clang-tidy
 * configuration for a file. getCompilationCommand finds the file's OCFile and requires loaded
 * symbol tables. It then gets the active resolve configuration through getResolveInfoForFile,
 * turns it into ClangCompilationInfo and then into a clang command, and attaches the
 * unused-includes mode read from the inspection profile. Several methods assert read access, so
 * callers must already hold a read action.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.clang.ClangCompilationInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils.ResolveInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.EditorOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil;
import com.jetbrains.cidr.lang.inspections.OCUnusedIncludeDirectiveInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.psi.OCFile;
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
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangIdeFacadeImpl implements ClangIdeFacade {
  private static final Logger LOG = Logger.getInstance(ClangIdeFacadeImpl.class.getName());
  /**
   * Text returned by toString; the no-argument constructor sets it to "clangd".
   */
  @NotNull private final String myDescriptor;

  public ClangIdeFacadeImpl() {
    this("clangd");
  }

  /**
   * @param descriptor names the clangd instance the facade answers, e.g. the indexer's
   */
  public ClangIdeFacadeImpl(@NotNull String descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  public String toString() {
    return myDescriptor;
  }

  @Override
  @Nullable
  public VirtualFile getVirtualFile(@NotNull String url) {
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
    // Uses the cached document, so a file whose document is not loaded yields an empty list
    // instead of loading it. Otherwise one EditorOpenRequestId is added for each editor of that
    // document.
    List<OpenRequestId> result = new ArrayList<>();
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      Editor[] editors = EditorFactory.getInstance().getEditors(document);
      for (Editor editor : editors) {
        Project editorProject = editor.getProject();
        // Project identity comparison: editors from another project, or with no project, are
        // skipped.
        if (editorProject == project) {
          result.add(new EditorOpenRequestId(editor));
        }
      }
    }
    return result;
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    FileDocumentManager fileDocManager = FileDocumentManager.getInstance();
    return fileDocManager.isFileModified(file);
  }

  @Override
  @Nullable
  public String getText(@NotNull VirtualFile file) {
    Document document = getDocument(file);
    // Null when the file has no document; otherwise the current document text, including unsaved
    // edits.
    return document != null ? document.getText() : null;
  }

  @Override
  @Nullable
  public ClangIdeFacade.ClangdCompilationCommand getCompilationCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    OCFile ocFile = getOCFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCFile for file " + file.getPath());
      return null;
    }

    // No command can be built before the project's symbol tables are loaded, so callers get null
    // until then.
    if (!FileSymbolTablesCache.areSymbolsLoaded(project)) {
      ClangUtils.warnClangd(LOG, "Cannot get compilation command for file [" + file.getPath() + "] if symbols are not loaded");
      return null;
    }

    // getNow(null) reads the future without waiting. The default getResolveInfoForFile returns an
    // already completed future. An override that returns a pending future gives null here, and
    // that ends in the failure branch below.
    ClangCompilationInfo clangCompileInfo = createCompilationInfo(project, getResolveInfoForFile(project, file).getNow(null));
    if (clangCompileInfo == null) {
      ClangUtils.warnClangd(LOG, "Failed to get or create compile command for file " + file.getPath());
      return null;
    }

    ClangUtils.ClangCompilationCommand clangCommand;
    try {
      clangCommand = ClangUtils.createCompilationCommand(ocFile, clangCompileInfo, false);
    }
    catch (IOException ex) {
      // An IOException is logged at error level, while the other failure paths only warn through
      // warnClangd.
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    return new ClangIdeFacade.ClangdCompilationCommand(clangCommand,
                                                       getUnusedIncludesInspectionMode(ocFile));
  }

  @NotNull
  private static UnusedIncludesInspectionMode getUnusedIncludesInspectionMode(@NotNull OCFile ocFile) {
    Class<? extends OCInspection> inspectionClass = OCInspectionUtil.getUnusedInspectionClass(ocFile);
    if (!OCInspectionUtil.isInspectionEnabled(ocFile, inspectionClass)) {
      return UnusedIncludesInspectionMode.Off;
    }
    if (inspectionClass.equals(OCUnusedIncludeDirectiveInspection.class)) {
      // The display key is looked up by the short name derived from the inspection's simple class
      // name, then used to fetch the tool from the project's current profile.
      HighlightDisplayKey key = HighlightDisplayKey.find(InspectionProfileEntry.getShortName(inspectionClass.getSimpleName()));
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
  public String getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file, boolean takeOurClangTidyConfig) {
    // Returns null only when the file has no OCFile; the private overload never returns null.
    OCFile ocFile = getOCFile(project, file);
    if (ocFile == null) {
      ClangUtils.warnClangd(LOG, "Failed to get OCFile for file " + file.getPath());
      return null;
    }
    return getClangTidyConfig(project, ocFile, takeOurClangTidyConfig);
  }

  @Override
  @Nullable
  public Long getPsiModificationCounter(@NotNull Project project) {
    PsiModificationTracker psiModificationTracker = PsiModificationTracker.SERVICE.getInstance(project);
    // Null when the project has no PsiModificationTracker instance; otherwise its current
    // modification count.
    return psiModificationTracker != null ? psiModificationTracker.getModificationCount() : null;
  }

  @Nullable
  private static OCFile getOCFile(@NotNull Project project, @NotNull VirtualFile file) {
    // Each failure is logged through warnClangd and returns null, so callers only check for null.
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile == null) {
      ClangUtils.warnClangd(ClangIdeFacadeImpl.LOG, "Failed to get PSI file for file: " + file.getPath());
      return null;
    }
    if (!(psiFile instanceof OCFile)) {
      ClangUtils.warnClangd(ClangIdeFacadeImpl.LOG,"PSI file is not OCFile: " + file.getPath());
      return null;
    }
    OCFile ocFile = (OCFile)psiFile;
    return ocFile;
  }

  @NotNull
  private static String getClangTidyConfig(@NotNull Project project, @NotNull PsiFile file, boolean takeOurClangTidyConfig) {
    // A config stored in the project's user data takes precedence over everything else.
    // CLION_CLANG_TIDY_CONFIG is used for our config and CLANG_TIDY_CONFIG for the other. A stored
    // config is passed on with no check options.
    String forcedConfig = project.getUserData(takeOurClangTidyConfig ? CLION_CLANG_TIDY_CONFIG : CLANG_TIDY_CONFIG);
    if (forcedConfig != null) {
      return ClangTidyUtil.getClangTidyConfig(forcedConfig, Collections.emptyList());
    }
    else {
      // Profile-derived configs are built only when clang-tidy via clangd is on and no custom
      // clang-tidy path is set. Otherwise every check is disabled with "-*".
      if (ClangUtils.isClangTidyViaClangdOn(project) && ClangTidyUtil.getCustomClangTidyPath() == null) {
        if (takeOurClangTidyConfig) {
          OurClangTidyInspection[] ourClangTidyInspections = ClangTidyUtil.getOurInspections(true, file, project);

          // Starting with "-*" disables everything, so only the checks of our inspections stay on.
          // For example, inspections with check names a and b give "-*,a,b", with their check
          // options gathered into one list.
          List<String> checks = ContainerUtil.newArrayList("-*");

          checks.addAll(ContainerUtil.map(ourClangTidyInspections, inspection -> inspection.getCheckName()));

          List<ClangTidyCheckOption> checkOptions = new ArrayList<>();
          Arrays.stream(ourClangTidyInspections).forEach(inspection -> checkOptions.addAll(inspection.getClangTidyCheckOptions()));
          return ClangTidyUtil.getClangTidyConfig(StringUtil.join(checks, ","), checkOptions);
        }

        ClangTidyInspection clangTidyInspection = ClangTidyUtil.getInspection(file, project);
        // If the inspection prefers .clang-tidy files over IDE settings, or is missing, no IDE
        // check list is sent and only "-clion-*" is applied.
        if (clangTidyInspection != null && !clangTidyInspection.isPreferClangTidyFilesOverIDESettings()) {
          // "-clion-*" is appended to the user's checks, so the checks handled by the other (our)
          // config stay off in this one.
          String checks = ClangTidyUtil.concatClangTidyChecks(clangTidyInspection.getClangTidyChecks(), "-clion-*");
          return ClangTidyUtil.getClangTidyConfig(checks, clangTidyInspection.getClangTidyCheckOptions());
        }
        return ClangTidyUtil.getClangTidyConfig("-clion-*", ContainerUtil.emptyList());
      }
      return ClangTidyUtil.getClangTidyConfig("-*", ContainerUtil.emptyList());
    }
  }

  /**
   * The file's active resolve configuration and root; null without them. Always already completed.
   */
  protected CompletableFuture<@Nullable ResolveInfo> getResolveInfoForFile(@NotNull Project project, @NotNull VirtualFile vf) {
    OCFile ocFile = getOCFile(project, vf);
    return CompletableFuture.completedFuture(ocFile != null ? getResolveInfo(ocFile, vf) : null);
  }

  @Nullable
  private static ResolveInfo getResolveInfo(@NotNull OCFile ocFile, @NotNull VirtualFile virtualFile) {
    // Returns null unless both an active configuration and a root file are found. The file's
    // language kind comes from the OCFile.
    OCResolveRootAndConfiguration rrAndConfig = OCInclusionContextUtil.getResolveRootAndActiveConfiguration(virtualFile, ocFile.getProject());
    OCResolveConfiguration configuration = rrAndConfig.getConfiguration();
    VirtualFile rootVirtualFile = rrAndConfig.getRootFile();
    return configuration != null && rootVirtualFile != null ? new ResolveInfo(configuration, rootVirtualFile, ocFile.getKind(), false) : null;
  }

  /**
   * Static entry for callers that already hold an OCFile. It skips getResolveInfoForFile and the
   * symbols-loaded check done in getCompilationCommand.
   */
  @Nullable
  public static ClangCompilationInfo createCompilationInfoFor(@NotNull OCFile ocFile, @NotNull VirtualFile virtualFile) {
    return createCompilationInfo(ocFile.getProject(), getResolveInfo(ocFile, virtualFile));
  }

  @Nullable
  private static ClangCompilationInfo createCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo != null) {
      OCResolveConfiguration configuration = resolveInfo.configuration;
      VirtualFile rootVirtualFile = resolveInfo.root;
      OCLanguageKind languageKind = resolveInfo.languageKind;
      // Compiler settings are looked up for the file's language kind against the resolve root, not
      // the file itself.
      OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, rootVirtualFile);
      // Missing kind, executable and working directory are replaced with OCCompilerKind.UNKNOWN,
      // File("unknown") and File("") so ClangCompilationInfo always receives non-null values.
      // Header search paths are passed unchanged.
      OCCompilerKind compiler = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind() : OCCompilerKind.UNKNOWN;
      File compilerExecutable =
        compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable() : new File("unknown");
      File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
      List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
      return new ClangCompilationInfo(project, configuration, compilerSettings, compiler, compilerExecutable, compilerWorkingDir,
                                      rootVirtualFile, headerPaths, languageKind);
    }
    return null;
  }

}
