/*
 * Wraps another ClangDaemonContext and lets a caller replace nine of its values, namely project,
 * local workspace, IDE facade, connection provider, client-server provider, server accessor
 * provider, crash handler, protocol charset and the start-immediately flag. Each override call
 * stores one value and returns the same instance, so calls can be chained before the context is
 * handed on. Each matching getter returns the stored value if one was set, and otherwise asks the
 * delegate. All other queries, and disposal, go straight to the delegate.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OverrideClangDaemonContext implements ClangDaemonContext {
  /**
   * The wrapped context, which answers every query not overridden here and is disposed together
   * with this wrapper.
   */
  @NotNull private final ClangDaemonContext myDelegate;
  /**
   * For the nullable override fields, null means "not overridden", so the getter falls back to the
   * delegate.
   */
  @Nullable private Project myProject;
  @Nullable private ClangLocalWorkspace myLocalWorkspace;
  @Nullable private ClangIdeFacade myIdeFacade;
  @Nullable private ServerConnectionProvider myServerConnectionProvider;
  @Nullable private ClangClientServerProvider myClientServerProvider;
  @Nullable private ClangServerAccessorProvider myServerAccessorProvider;
  @Nullable private ClangCrashHandler myGuard;
  @Nullable private Charset myCharset;
  /**
   * Boxed on purpose, so that null can mean "not overridden" while an explicit false still counts
   * as an override.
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
    // Each override is meant to be set at most once. The assert only fires with assertions
    // enabled; without them, a second call replaces the earlier value.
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
  public OverrideClangDaemonContext override(@NotNull ClangServerAccessorProvider serverAccessorProvider)  {
    assert myServerAccessorProvider == null;
    myServerAccessorProvider = serverAccessorProvider;
    return this;
  }

  /**
   * The value set here is what getCrashHandler returns from then on.
   */
  @NotNull
  public OverrideClangDaemonContext override(@NotNull ClangCrashHandler guard) {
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

  /**
   * A separate name is needed because an overload of override taking Boolean would sit beside the
   * Charset and object overloads. Passing false is stored and wins over the delegate's answer.
   */
  @NotNull
  public OverrideClangDaemonContext overrideShouldStartServerImmediately(@NotNull Boolean shouldStartServerImmediately) {
    // As with the other overrides, this may be set only once when assertions are enabled.
    assert myShouldStartServerImmediately == null;
    myShouldStartServerImmediately = shouldStartServerImmediately;
    return this;
  }

  @Override
  @NotNull
  @NonNls
  public String getDescriptor() {
    return myDelegate.getDescriptor();
  }

  @Override
  @NotNull
  public Project getProject() {
    // The fallback happens on every call, so a project set here takes effect even for callers that
    // obtained this context before the override.
    return myProject != null
           ? myProject
           : myDelegate.getProject();
  }

  @Override
  @NotNull
  public ClangdSettings getSettings() {
    return myDelegate.getSettings();
  }

  @Override
  @NotNull
  public MessageBus getMessageBus() {
    return myDelegate.getMessageBus();
  }

  @Override
  @NotNull
  public ClangLocalWorkspace getLocalWorkspace() {
    return myLocalWorkspace != null
           ? myLocalWorkspace
           : myDelegate.getLocalWorkspace();
  }

  @Override
  @NotNull
  public ClangRemoteWorkspace getRemoteWorkspace() {
    return myDelegate.getRemoteWorkspace();
  }

  @Override
  @NotNull
  public ClangIdeFacade getIdeFacade() {
    return myIdeFacade != null
           ? myIdeFacade
           : myDelegate.getIdeFacade();
  }

  @Override
  @NotNull
  public ServerConnectionProvider getConnectionProvider() {
    // Returns the stored provider, or the delegate's provider, under the getter name
    // getConnectionProvider.
    return myServerConnectionProvider != null
           ? myServerConnectionProvider
           : myDelegate.getConnectionProvider();
  }

  @Override
  @NotNull
  public ClangClientServerProvider getClientServerProvider() {
    return myClientServerProvider != null
           ? myClientServerProvider
           : myDelegate.getClientServerProvider();
  }

  @Override
  @NotNull
  public ClangServerAccessorProvider getServerAccessorProvider() {
    return myServerAccessorProvider != null
           ? myServerAccessorProvider
           : myDelegate.getServerAccessorProvider();
  }

  @Override
  @NotNull
  public ClangCrashHandler getCrashHandler() {
    // Returns the value stored through override(ClangCrashHandler), falling back to the delegate's
    // crash handler.
    return myGuard != null
           ? myGuard
           : myDelegate.getCrashHandler();
  }

  @Override
  @NotNull
  public ClangTelemetry getTelemetry() {
    return myDelegate.getTelemetry();
  }

  @Override
  @NotNull
  public ClangUrlConverter getUrlConverter() {
    return myDelegate.getUrlConverter();
  }

  @Override
  @NotNull
  public Charset getProtocolCharset() {
    return myCharset != null
           ? myCharset
           : myDelegate.getProtocolCharset();
  }

  @Override
  public boolean shouldStartServerImmediately() {
    // Unboxing only happens on the non-null branch, so no NullPointerException arises when nothing
    // was overridden. For example, an override of false returns false even if the delegate would
    // return true.
    return myShouldStartServerImmediately != null
           ? myShouldStartServerImmediately
           : myDelegate.shouldStartServerImmediately();
  }

  @Override
  @NotNull
  public ClangMessagesFilter getMessagesFilter() {
    return myDelegate.getMessagesFilter();
  }

  @Override
  @NotNull
  public Obfuscator createObfuscator() {
    return myDelegate.createObfuscator();
  }

  @Override
  public boolean isStopped() {
    // The stopped state is never overridden; it always reflects the delegate.
    return myDelegate.isStopped();
  }

  @Override
  public boolean canPublishMessage() {
    return myDelegate.canPublishMessage();
  }

  @Override
  public void dispose() {
    // Only the delegate is passed to Disposer. The override values stored in this wrapper are not
    // disposed by this method.
    Disposer.dispose(myDelegate);
  }
}
