/*
 * Builds and holds one clangd daemon context. The static create() assembles the fixed clangd flags
 * and chooses a URL converter. It then wraps the executable path and flags in a
 * ProcessServerConnectionProvider and passes everything to the private constructor. The
 * constructor creates the remaining components, several of which receive this context, and
 * afterwards every getter returns the same instance. dispose() only raises a volatile stopped flag
 * that readers on other threads can poll.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory.ClangMemoryUsageWatchDogImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangBlackList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProviderImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProviderImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspaceImpl;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ClangDaemonContextImpl implements ClangDaemonContext {
  private final static Logger LOG = Logger.getInstance(ClangDaemonContextImpl.class.getName());
  /**
   * Read once when the class loads; when set, create() adds a -trace flag pointing at it. This is
   * separate from the CLANGD_TRACE environment variable that the connector sets from project user
   * data.
   */
  private static final String CLANGD_LOG_PATH = System.getProperty("CLANGD_LOG_PATH");

  private final boolean myIsCustomClangdUsed;

  @NotNull private final Project  myProject;

  @NotNull private final ClangLocalWorkspace myLocalWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull private final ServerConnectionProvider myServerConnectionProvider;
  @NotNull private final ClangClientServerProvider myClientServerProvider;
  @NotNull private final ClangServerAccessorProvider myServerAccessorProvider;

  @NotNull private final ClangBlackList myGuard;
  @NotNull private final ClangTelemetry myTelemetry;
  @NotNull private final ClangMemoryUsageWatchDogImpl myMemoryUsageWatchDog;

  @NotNull private final ClangUrlConverter myUrlConverter;
  @NotNull private final Charset myProtocolCharset;
  @NotNull private final ClangMessagesFilter myMessagesFilter;

  /**
   * Volatile so that a dispose() on one thread is seen by isStopped() on another without locking.
   */
  private volatile boolean isStopped = false;

  public static @NotNull ClangDaemonContextImpl create(@NotNull Project project, @NotNull File clangd, boolean isCustomClangdUsed) {
    LOG.info("Using clangd from: " + clangd);

    // A converter stored in project user data takes precedence; otherwise a fresh default one is
    // made. The chosen converter is then shared by the workspace and telemetry.
    ClangUrlConverter converter = project.getUserData(URL_CONVERTER_KEY);
    if (converter == null) {
      converter = new ClangUrlConverter();
    }
    // Fixed flags for every launch. The connector appends the mirror, trace and verbose-log flags
    // after these when it builds each command line.
    final List<String> params = new ArrayList<>();
    params.add("-clion-mode");
    params.add("-update-debounce=0");
    params.add("-index=false");
    params.add("-include-ineligible-results");
    params.add("-include-fixits=1");
    params.add("-clang-tidy=0");
    if (CLANGD_LOG_PATH != null) {
      params.add("-trace=" + CLANGD_LOG_PATH);
    }
    // The resource directory passed to clangd is the parent of the directory that ClangUtils
    // reports for CUDA headers.
    String cudaDir = ClangUtils.getClangCudaHeaderDir().getParent();
    params.add("-resource-dir=" + cudaDir);
    // The absolute path is stored, so the launched executable does not depend on the working
    // directory.
    final ServerConnectionProvider processProvider = new ProcessServerConnectionProvider(project, clangd.getAbsolutePath(), params);

    final ClangClientServerProvider clientServerProvider = new ClangClientServerProviderImpl();
    final ClangServerAccessorProvider serverProvider = new ClangServerAccessorProviderImpl();
    return new ClangDaemonContextImpl(isCustomClangdUsed, project, processProvider, clientServerProvider, serverProvider, converter);
  }

  private ClangDaemonContextImpl(boolean isCustomClangdUsed,
                                 @NotNull Project project,
                                 @NotNull ServerConnectionProvider serverConnectionProvider,
                                 @NotNull ClangClientServerProvider clangClientServerProvider,
                                 @NotNull ClangServerAccessorProvider clangServerProvider,
                                 @NotNull ClangUrlConverter converter) {
    myIsCustomClangdUsed = isCustomClangdUsed;
    myProject = project;

    myServerConnectionProvider = serverConnectionProvider;
    myClientServerProvider = clangClientServerProvider;
    myServerAccessorProvider = clangServerProvider;

    myUrlConverter = converter;

    // The workspace and telemetry both receive the same converter instance that getUrlConverter()
    // returns.
    myLocalWorkspace = new ClangLocalWorkspaceImpl(converter);
    myIdeFacade = new ClangIdeFacadeImpl();

    // Components given this are built in the order below. Any of them that reads a getter during
    // its own construction sees only the fields assigned above it.
    myGuard = new ClangBlackList(this);

    myTelemetry = new ClangTelemetry(project, myUrlConverter);
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(this, project);

    // UTF-8 matches the charset that the connector's process handler uses for the clangd streams.
    myProtocolCharset = StandardCharsets.UTF_8;
    myMessagesFilter = new ClangMessagesFilter(project, this);
  }

  @Override
  public boolean isCustomClangdUsed() {
    return myIsCustomClangdUsed;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull ClangLocalWorkspace getLocalWorkspace() { return myLocalWorkspace; }

  @Override
  public @NotNull ClangIdeFacade getIdeFacade() { return myIdeFacade; }

  @Override
  public @NotNull ServerConnectionProvider getConnectionProvider() { return myServerConnectionProvider; }

  @Override
  public @NotNull ClangClientServerProvider getClientServerProvider() { return myClientServerProvider; }

  @Override
  public @NotNull ClangServerAccessorProvider getServerAccessorProvider() { return myServerAccessorProvider; }

  @Override
  public @NotNull ClangBlackList getGuard() {
    return myGuard;
  }

  @Override
  public @NotNull ClangTelemetry getTelemetry() {
    return myTelemetry;
  }

  @Override
  public @NotNull ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
  }

  @Override
  public @NotNull ClangUrlConverter getUrlConverter() {
    return myUrlConverter;
  }

  @Override
  public @NotNull Charset getProtocolCharset() {
    return myProtocolCharset;
  }

  @Override
  public @NotNull ClangMessagesFilter getMessagesFilter() {
    return myMessagesFilter;
  }

  @Override
  public boolean shouldStartServerImmediately() {
    // True as soon as any value is stored under the key on the project, whatever that value is.
    return myProject.getUserData(START_SERVER_IMMEDIATELY) != null;
  }

  @Override
  public boolean isStopped() {
    return isStopped;
  }

  @Override
  public void dispose() {
    // Only sets the flag. It does not stop any server connection; callers poll isStopped() to
    // react.
    isStopped = true;
  }
}
