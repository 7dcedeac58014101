package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.util.messages.MessageBus;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCrashHandler;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Holds all the context needed for clangd process operations.
 */
public interface ClangDaemonContext extends Disposable {
  /**
   * Plain string key, unlike the typed Key entries below.
   */
  String CLION_DAEMON_KEY = "clionDaemon";

  // These keys are used to enable mirror/trace file of the daemon from the outside
  Key<String> MIRROR_FILE_PATH = Key.create("CLANGD_MIRROR_FILE_PATH");
  Key<String> TRACE_FILE_PATH = Key.create("TRACE_FILE_PATH");

  /**
   * Maps a string key to a compilation command given as a list of arguments.
   */
  Key<Map<String, List<String>>> USER_DEFINED_COMPILATION_COMMANDS = Key.create("USER_DEFINED_COMPILATION_COMMANDS");
  /**
   * A key name looked up in USER_DEFINED_COMPILATION_COMMANDS, not a Key of its own.
   */
  String USER_DEFINED_FALLBACK_TU_FOR_HEADERS = "UseThisCommandToParseHeaders";

  // Allows to customize Url conversions
  Key<@NotNull ClangUrlConverter> URL_CONVERTER_KEY = Key.create("CLANG_URL_CONVERTER_KEY");

  // Allows to provide a custom IDE facade
  Key<@NotNull ClangIdeFacade> IDE_FACADE_KEY = Key.create("CLANG_IDE_FACADE_KEY");

  /**
   * User data with Object value indicating that server should start immediately after creation.
   */
  Key<Object> START_SERVER_IMMEDIATELY = Key.create("CLANGD_START_SERVER_IMMEDIATELY");

  /**
   * Disables both softLimit and hardLimit checks (and the relevant handlers (listeners, etc)).
   */
  Key<Object> DISABLE_HEALTH_MONITOR = Key.create("CLANGD_DISABLE_HEALTH_MONITOR");

  /**
   * Object-valued flag like the two keys above it.
   */
  Key<Object> DISABLE_MEMORY_LIMIT = Key.create("CLANGD_DISABLE_MEMORY_LIMIT");

  /**
   * User data to set cdb batching size
   */
  Key<Integer> CDB_BATCH_SIZE = new Key<>("CDB_BATCH_SIZE");

  boolean isCpp20ModulesEnabled();

  /**
   * The context is mutable here, so isCpp20ModulesEnabled can change between calls.
   */
  void setCpp20ModulesEnabled(boolean cpp20ModulesEnabled);

  boolean isCustomClangdUsed();

  /**
   * Implementations that do not override this report 80.
   */
  default int getCLionDaemonVersion() {
    return 80;
  }
  @NotNull
  @NonNls
  String getDescriptor();

  @NotNull
  Project getProject();

  boolean isIndexer();

  @NotNull
  String getClangdModulesPath();

  @NotNull
  String getCpp20ModulesPath();

  @NotNull
  String getCpp20ModuleMapPath();

  @NotNull
  String getModuleMapPath();

  @NotNull
  ClangdSettings getSettings();

  @NotNull
  MessageBus getMessageBus();

  @NotNull
  ClangLocalWorkspace getLocalWorkspace();


  @NotNull
  ClangRemoteWorkspace getRemoteWorkspace();

  @NotNull
  ClangIdeFacade getIdeFacade();

  @NotNull
  ServerConnectionProvider getConnectionProvider();

  @NotNull ClangClientServerProvider getClientServerProvider();

  @NotNull ClangServerAccessorProvider getServerAccessorProvider();

  @NotNull
  ClangCrashHandler getCrashHandler();

  @NotNull
  ClangTelemetry getTelemetry();

  @NotNull
  ClangUrlConverter getUrlConverter();

  @NotNull
  Charset getProtocolCharset();

  @NotNull
  ClangMessagesFilter getMessagesFilter();

  int getKeepAsts();

  boolean shouldStartServerImmediately();

  /**
   * Both this and canPublishMessage exist; a context that is not stopped may still refuse to
   * publish.
   */
  boolean isStopped();

  /**
   * Check if this context can still be used to send server notifications.
   */
  boolean canPublishMessage();
}
