/*
 * Describes the shared services of one clangd daemon session and declares the project user-data
 * keys that configure it. ClangDaemonContextImpl reads URL_CONVERTER_KEY when it builds a context,
 * and ProcessServerConnectionProvider reads MIRROR_FILE_PATH and TRACE_FILE_PATH when building the
 * process command line. Being Disposable, a context reports isStopped() as true after dispose in
 * the implementation shown.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangBlackList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ClangDaemonContext extends Disposable {
  String CLION_DAEMON_KEY    = "clionDaemon";

  int CLION_DAEMON_VERSION = 46;

  /**
   * When set on the project, the connector adds the mirror-file flags to the clangd command line.
   */
  Key<String> MIRROR_FILE_PATH   = Key.create("CLANGD_MIRROR_FILE_PATH");
  /**
   * When set on the project, the connector passes this path to clangd through the CLANGD_TRACE
   * environment variable.
   */
  Key<String> TRACE_FILE_PATH    = Key.create("TRACE_FILE_PATH");
  Key<Map<String, List<String>>> USER_DEFINED_COMPILATION_COMMANDS = Key.create("USER_DEFINED_COMPILATION_COMMANDS");
  /**
   * A converter stored here replaces the default one created for a new context.
   */
  Key<ClangUrlConverter> URL_CONVERTER_KEY = Key.create("CLANG_URL_CONVERTER_KEY");
  /**
   * Only whether a value is present matters; the stored object itself is never read.
   */
  Key<Object> START_SERVER_IMMEDIATELY = Key.create("CLANGD_START_SERVER_IMMEDIATELY");

  boolean isCustomClangdUsed();

  @NotNull Project getProject();

  @NotNull ClangLocalWorkspace getLocalWorkspace();

  @NotNull ClangIdeFacade getIdeFacade();

  @NotNull ServerConnectionProvider getConnectionProvider();

  @NotNull ClangClientServerProvider getClientServerProvider();

  @NotNull ClangServerAccessorProvider getServerAccessorProvider();

  @NotNull ClangBlackList getGuard();

  @NotNull ClangTelemetry getTelemetry();

  @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog();

  @NotNull ClangUrlConverter getUrlConverter();

  @NotNull Charset getProtocolCharset();

  @NotNull ClangMessagesFilter getMessagesFilter();

  boolean shouldStartServerImmediately();

  boolean isStopped();
}
