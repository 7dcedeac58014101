package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.intellij.util.messages.MessageBus;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangBlackList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared wiring for one clangd daemon. Disposing it only marks it stopped.
 */
public interface ClangDaemonContext extends Disposable {
  String CLION_DAEMON_KEY = "clionDaemon";
  int CLION_DAEMON_VERSION = 38;

  /**
   * These keys are read from the Project's user data. MIRROR_FILE_PATH and TRACE_FILE_PATH take
   * effect only when a process is launched, so setting them later does not change a process that
   * is already running.
   */
  Key<String> MIRROR_FILE_PATH = Key.create("CLANGD_MIRROR_FILE_PATH");
  Key<String> TRACE_FILE_PATH = Key.create("TRACE_FILE_PATH");
  Key<Map<String, List<String>>> USER_DEFINED_COMPILATION_COMMANDS = Key.create("USER_DEFINED_COMPILATION_COMMANDS");
  Key<ClangUrlConverter> URL_CONVERTER_KEY = Key.create("CLANG_URL_CONVERTER_KEY");
  /**
   * Only whether this key is present matters. Its value is never read.
   */
  Key<Object> START_SERVER_IMMEDIATELY = Key.create("CLANGD_START_SERVER_IMMEDIATELY");

  boolean isCustomClangdUsed();
  @NotNull
  Project getProject();
  @NotNull
  ClangFilesRegistry getFilesRegistry();
  @NotNull
  ClangIdeFacade getIdeFacade();
  @NotNull
  ServerConnectionProvider getConnectionProvider();
  @NotNull
  ClangClientServerProvider getClientServerProvider();
  @NotNull
  ClangServerAccessorProvider getServerAccessorProvider();
  /**
   * Declared nullable, although ClangDaemonContextImpl always returns an instance.
   */
  @Nullable
  ClangBlackList getGuard();
  @NotNull
  ClangTelemetry getTelemetry();
  @NotNull
  ClangMemoryUsageWatchDog getMemoryUsageWatchDog();
  @NotNull
  ClangUrlConverter getUrlConverter();
  @NotNull
  Charset getProtocolCharset();

  boolean shouldStartServerImmediately();
  boolean isStopped();

  /**
   * Paths of the module maps the service hands clangd as documents: the map of the project's C++20
   * modules, the folder their built files go to, and the map of the standard library modules.
   */
  @NotNull
  String getCpp20ModuleMapPath();

  @NotNull
  String getCpp20ModulesPath();

  @NotNull
  String getModuleMapPath();

  boolean isCpp20ModulesEnabled();

  /**
   * The context is mutable here, so isCpp20ModulesEnabled can change between calls.
   */
  void setCpp20ModulesEnabled(boolean cpp20ModulesEnabled);

  /**
   * The IDE's record of what the server was told (paused, unsaved files).
   */
  @NotNull
  ClangRemoteWorkspace getRemoteWorkspace();

  /**
   * The bus the daemon's server events are published on.
   */
  @NotNull
  MessageBus getMessageBus();

  /**
   * Where the indexer keeps the modules it builds.
   */
  @NotNull
  String getClangdModulesPath();

  /**
   * Whether this is the context of the project's indexer (built with the indexer flag); a context
   * made otherwise serves no indexer.
   */
  default boolean isRegularIndexer() {
    return false;
  }
}
