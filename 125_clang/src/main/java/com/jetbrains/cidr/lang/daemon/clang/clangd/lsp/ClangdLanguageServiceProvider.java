/*
 * Creates a per-project clangd module cache directory and two service holders, one for the main
 * language service and one for the indexer, which share the same module paths. Each public call
 * forwards to one of the holders, and dispose force-stops both. The cache base path comes from
 * `getModulesPath`, which checks several settings in a fixed order before appending a folder keyed
 * by the project's location hash.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangdLanguageServiceProvider implements ClangLanguageServiceProvider {

  @NotNull private final ClangdLanguageServiceHolder myMainHolder;
  @NotNull private final ClangdLanguageServiceHolder myIndexerHolder;

  public ClangdLanguageServiceProvider(@NotNull Project project) {

    final String clangdModulesPath = getModulesPath(project);
    final String cpp20ModulesPath = clangdModulesPath + "/cpp20";

    // Only the base directory is created here; the cpp20 path is passed to the holders without
    // being created.
    if (!FileUtil.exists(clangdModulesPath)) {
      FileUtil.createDirectory(new File(clangdModulesPath));
    }


    CidrLogService.LOG.info("clangd modules path: " + clangdModulesPath);
    CidrLogService.LOG.info("clangd cpp20 modules path: " + cpp20ModulesPath);

    // Both holders get the same two directories and differ only in their descriptor and indexer
    // flag.
    myMainHolder = new ClangdLanguageServiceHolder("main", project,
                                                   new File(clangdModulesPath),
                                                   new File(cpp20ModulesPath),
                                                   false /*indexer*/);

    myIndexerHolder = new ClangdLanguageServiceHolder("indexer", project,
                                                      new File(clangdModulesPath),
                                                      new File(cpp20ModulesPath),
                                                      true /*indexer*/);

    // Subscribes with this provider as the owner of the style-change subscription.
    ClangUtils.subscribeToStyleChanges(this, project);
  }

  @Nullable
  @Override
  public ClangLanguageService getOrStart() {
    return myMainHolder.getOrStart();
  }

  @Nullable
  @Override
  public ClangLanguageService getIfStarted() {
    return myMainHolder.getIfStarted();
  }

  @NotNull
  @Override
  public ClangStopData stop() {
    return myMainHolder.stop();
  }

  @Nullable
  @Override
  public ClangLanguageService getOrStartIndexer() {
    return myIndexerHolder.getOrStart();
  }

  @Nullable
  @Override
  public ClangLanguageService getIfStartedIndexer() {
    return myIndexerHolder.getIfStarted();
  }

  @NotNull
  @Override
  public ClangStopData stopIndexer() {
    return myIndexerHolder.stop();
  }

  @NotNull
  static String getModulesPath(@NotNull final Project project) {
    String clangdModulesPath = System.getProperty("MODULES_PATH");
    if (clangdModulesPath == null) {
      clangdModulesPath = System.getenv("MODULES_PATH");
      if (clangdModulesPath == null) {
        clangdModulesPath = System.getProperty("caches_dir");
        if (clangdModulesPath == null) {
          clangdModulesPath = PathManager.getSystemPath() + "/caches/";
        }
      }
    }
    // Normalises the base so that exactly one slash separates it from "clangd_modules/" whether or
    // not the configured value ended in one.
    if (!clangdModulesPath.endsWith("/")) {
      clangdModulesPath = clangdModulesPath + "/";
    }
    clangdModulesPath = clangdModulesPath + "clangd_modules/" + project.getLocationHash();
    return clangdModulesPath;
  }

  @Override
  public void dispose() {
    // Stops the main holder first, then the indexer; each can block for up to 1500 ms waiting for
    // its process to exit.
    myMainHolder.forceStop();
    myIndexerHolder.forceStop();
  }
}
