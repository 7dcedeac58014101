/*
 * Wraps another daemon context and returns components that were set one by one on this wrapper,
 * falling back to the delegate for anything not set. Each override setter may be called only once,
 * which an assertion checks, and returns this so that calls can be chained. Telemetry, the memory
 * watchdog, the URL converter, the message filter, isStopped and isCustomClangdUsed always come
 * from the delegate. Disposing the wrapper disposes the delegate.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangBlackList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OverrideClangDaemonContext implements ClangDaemonContext {
  @NotNull
  private final ClangDaemonContext myDelegate;
  @Nullable
  private Project myProject;
  @Nullable
  private ClangLocalWorkspace myLocalWorkspace;
  @Nullable
  private ClangIdeFacade myIdeFacade;
  @Nullable
  private ServerConnectionProvider myServerConnectionProvider;
  @Nullable
  private ClangClientServerProvider myClientServerProvider;
  @Nullable
  private ClangServerAccessorProvider myServerAccessorProvider;
  @Nullable
  private ClangBlackList myGuard;
  @Nullable
  private Charset myCharset;
  /**
   * Boxed so that null can mean not overridden while false stays a valid override.
   */
  private Boolean myShouldStartServerImmediately;

  public OverrideClangDaemonContext(@NotNull ClangDaemonContext delegate) {
    myDelegate = delegate;
  }

  @Override
  public boolean isCustomClangdUsed() {
    return myDelegate.isCustomClangdUsed();
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull Project project) {
    assert myProject == null;
    myProject = project;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangLocalWorkspace workspace) {
    assert myLocalWorkspace == null;
    myLocalWorkspace = workspace;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangIdeFacade ideFacade) {
    assert myIdeFacade == null;
    myIdeFacade = ideFacade;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ServerConnectionProvider serverConnectionProvider) {
    assert myServerConnectionProvider == null;
    myServerConnectionProvider = serverConnectionProvider;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangClientServerProvider clientServerProvider) {
    assert myClientServerProvider == null;
    myClientServerProvider = clientServerProvider;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangServerAccessorProvider serverAccessorProvider) {
    assert myServerAccessorProvider == null;
    myServerAccessorProvider = serverAccessorProvider;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangBlackList guard) {
    assert myGuard == null;
    myGuard = guard;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext override(@NotNull Charset charset) {
    assert myCharset == null;
    myCharset = charset;
    return this;
  }

  @NotNull
  public OverrideClangDaemonContext overrideShouldStartServerImmediately(@NotNull Boolean shouldStartServerImmediately) {
    assert myShouldStartServerImmediately == null;
    myShouldStartServerImmediately = shouldStartServerImmediately;
    return this;
  }

  @NotNull
  @Override
  public Project getProject() {
    // Each overridable getter first returns the value set on this wrapper and, when none was set,
    // asks the delegate.
    if (myProject != null) return myProject;
    return myDelegate.getProject();
  }

  @NotNull
  @Override
  public ClangLocalWorkspace getLocalWorkspace() {
    if (myLocalWorkspace != null) return myLocalWorkspace;
    return myDelegate.getLocalWorkspace();
  }

  @NotNull
  @Override
  public ClangIdeFacade getIdeFacade() {
    if (myIdeFacade != null) return myIdeFacade;
    return myDelegate.getIdeFacade();
  }

  @NotNull
  @Override
  public ServerConnectionProvider getConnectionProvider() {
    if (myServerConnectionProvider != null) return myServerConnectionProvider;
    return myDelegate.getConnectionProvider();
  }

  @NotNull
  @Override
  public ClangClientServerProvider getClientServerProvider() {
    if (myClientServerProvider != null) return myClientServerProvider;
    return myDelegate.getClientServerProvider();
  }

  @NotNull
  @Override
  public ClangServerAccessorProvider getServerAccessorProvider() {
    if (myServerAccessorProvider != null) return myServerAccessorProvider;
    return myDelegate.getServerAccessorProvider();
  }

  @NotNull
  @Override
  public ClangBlackList getGuard() {
    if (myGuard != null) return myGuard;
    return myDelegate.getGuard();
  }

  @NotNull
  @Override
  public ClangTelemetry getTelemetry() {
    // This getter and the next three have no override setter, so they always forward to the
    // delegate.
    return myDelegate.getTelemetry();
  }

  @NotNull
  @Override
  public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myDelegate.getMemoryUsageWatchDog();
  }

  @NotNull
  @Override
  public ClangUrlConverter getUrlConverter() {
    return myDelegate.getUrlConverter();
  }

  @NotNull
  @Override
  public Charset getProtocolCharset() {
    if (myCharset != null) return myCharset;
    return myDelegate.getProtocolCharset();
  }

  @Override
  public boolean shouldStartServerImmediately() {
    // Unboxes the override, so an explicit false wins over the delegate's answer.
    if (myShouldStartServerImmediately != null) return myShouldStartServerImmediately;
    return myDelegate.shouldStartServerImmediately();
  }

  @NotNull
  @Override
  public ClangMessagesFilter getMessagesFilter() {
    return myDelegate.getMessagesFilter();
  }

  @Override
  public boolean isStopped() {
    return myDelegate.isStopped();
  }

  @Override
  public void dispose() {
    // Only the delegate is disposed here; the objects passed to the setters are left as they are.
    Disposer.dispose(myDelegate);
  }
}
