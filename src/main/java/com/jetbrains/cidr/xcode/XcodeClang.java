/*
 * Finds the clang binary of the current Xcode and reports its version as an integer, caching both
 * for the application. The constructor starts version discovery on a background executor; later
 * calls join the same future, and dispose cancels it while it is still running. The path is cached
 * on first lookup, including a null result. The parser turns the first line of "clang --version"
 * into major*10+minor, with -1 for any failure.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class XcodeClang implements Disposable {

  @NonNls public static final String CLANG_IN_USRBIN = "usr/bin/clang";

  @NonNls public static final String CLANG_IN_TOOLCHAIN = "Toolchains/XcodeDefault.xctoolchain/usr/bin/clang";

  @NonNls public static final String NO_ARC_MODE_OPTION = "-fno-objc-arc";

  @NonNls public static final String ARC_MODE_OPTION = "-fobjc-arc";

  /**
   * Pending or finished version lookup; a future that completed exceptionally or was cancelled is
   * treated as absent, so the next request starts a new one.
   */
  @Nullable
  private volatile CompletableFuture<Integer> myClangVersionCache = null;

  /**
   * The Ref wrapper tells "not looked up yet" (null field) apart from "looked up, no clang found"
   * (Ref holding null).
   */
  @Nullable
  private volatile Ref<String> myClangPathCache = null;

  private static XcodeClang getInstance() {
    return ApplicationManager.getApplication().getComponent(XcodeClang.class);
  }

  public static int getClangVersion() {
    return getInstance().cacheOrGetClangVersion();
  }

  @Nullable
  public static String getClangPath() {
    return getInstance().cacheOrGetClangPath();
  }

  public XcodeClang() {
    discoverClangVersion();
  }

  @Override
  public void dispose() {
    CompletableFuture<Integer> versionCache = myClangVersionCache;
    if (versionCache != null && !versionCache.isDone()) {
      versionCache.cancel(true);
    }
  }

  private int cacheOrGetClangVersion() {
    CompletableFuture<Integer> versionCache = getClangVersionCache();
    if (versionCache == null) {
      versionCache = discoverClangVersion();
    }
    // Blocks the caller until the background clang run and parse have finished.
    return versionCache.join();
  }

  @Nullable
  private String cacheOrGetClangPath() {
    final Ref<String> pathCache = myClangPathCache;
    if (pathCache != null) {
      return pathCache.get();
    }
    String path = discoverClangPath();
    // The result is stored even when null, so a missing clang is not searched for again.
    myClangPathCache = Ref.create(path);
    return path;
  }

  @TestOnly
  public static void unsafeSetClangVersion(@Nullable Integer clangVersion) {
    // Test hook; null clears the cache so that the next request runs clang again.
    getInstance().myClangVersionCache = clangVersion != null ? CompletableFuture.completedFuture(clangVersion) : null;
  }

  @Nullable
  private CompletableFuture<Integer> getClangVersionCache() {
    CompletableFuture<Integer> versionCache = myClangVersionCache;
    return versionCache != null && !versionCache.isCompletedExceptionally() ? versionCache : null;
  }

  @NotNull
  private synchronized CompletableFuture<Integer> discoverClangVersion() {
    CompletableFuture<Integer> versionCache = getClangVersionCache();
    if (versionCache == null) {
      // runClangVersion yields null on failure and parseClangVersion maps that to -1, so a failed
      // lookup usually completes normally with -1 and stays cached.
      myClangVersionCache = versionCache = CompletableFuture.supplyAsync(this::runClangVersion, AppExecutorUtil.getAppExecutorService())
        .thenApply(XcodeClang::parseClangVersion);
    }
    return versionCache;
  }

  @Nullable
  private ProcessOutput runClangVersion() {
    final String clangPath = cacheOrGetClangPath();
    if (clangPath == null) {
      return null;
    }

    try {
      final GeneralCommandLine cl = new GeneralCommandLine().withExePath(clangPath).withParameters("--version");
      // Waits at most 1000 ms; a timed-out result is still returned, and parseClangVersion rejects
      // it.
      final ProcessOutput result = ExecUtil.execAndGetOutput(cl, 1000);
      return Objects.requireNonNull(result);
    }
    catch (ExecutionException e) {
      OCLog.LOG.warn("Cannot determine clang version", e);
      return null;
    }
  }

  private static int parseClangVersion(@Nullable ProcessOutput result) {
    if (result == null) {
      return -1;
    }

    try {
      if (result.isTimeout()) {
        throw new ExecutionException(
          AppCodeBundle.message("dialog.message.process.timed.out"));
      }
      final String err = result.getStderr().trim();
      if (!StringUtil.isEmpty(err)) {
        throw new ExecutionException(err);
      }
      String version = result.getStdout().trim();
      // Only the first line of the output carries the version.
      int newlinePos = version.indexOf("\n");
      if (newlinePos != -1) {
        version = version.substring(0, newlinePos);
      }
      if (StringUtil.isEmptyOrSpaces(version)) {
        throw new ExecutionException(
          AppCodeBundle.message("dialog.message.clang.returned.empty.version"));
      }
      // For "Apple clang version 12.0.5 ..." the groups give 12 and 0, so the result is 120 and
      // the patch number is dropped; output from a clang that is not Apple's does not match and
      // yields -1.
      final Matcher matcher = Pattern.compile("Apple (LLVM|clang) version ([0-9]+)\\.([0-9]+).*").matcher(version);
      if (!matcher.matches()) {
        throw new ExecutionException(
          AppCodeBundle.message("dialog.message.bad.format.clang.version", version));
      }

      final int versionNumber = Integer.parseInt(matcher.group(2)) * 10 + Integer.parseInt(matcher.group(3));
      OCLog.LOG.info("Clang version is " + versionNumber);
      return versionNumber;
    }
    catch (ExecutionException e) {
      OCLog.LOG.warn("Cannot determine clang version", e);
      return -1;
    }
  }

  @Nullable
  private static String discoverClangPath() {
    // Looks first in usr/bin and then in the default toolchain, both relative to XcodeBase; the
    // system property appcode.clang.path is the last resort and is used only if that file exists.
    if (XcodeBase.getSubFile("usr/bin/clang").exists()) {
      return XcodeBase.getSubFilePath("usr/bin/clang");
    }
    else if (XcodeBase.getSubFile("Toolchains/XcodeDefault.xctoolchain/usr/bin/clang").exists()) {
      return XcodeBase.getSubFilePath("Toolchains/XcodeDefault.xctoolchain/usr/bin/clang");
    }
    else {
      final String pathname = System.getProperty("appcode.clang.path");
      return pathname != null && new File(pathname).exists() ? pathname : null;
    }
  }
}
