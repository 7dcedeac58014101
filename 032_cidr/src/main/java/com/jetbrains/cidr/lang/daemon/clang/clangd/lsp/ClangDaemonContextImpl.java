/*
 * Holds the shared services, settings and lifecycle state of one clangd language-server session
 * for a project, and its nested Builder assembles them. The Builder resolves each missing piece in
 * a fixed order: first an explicit setter, then a value stored in the project's user data, then a
 * new default; the clangd executable path comes from ClangUtils, which also reports whether it is
 * custom. The context builds its local and remote workspaces, crash handler, telemetry and
 * messages filter itself, and passes itself into the last three so they can reach the other
 * services through its getters. A message bus is either supplied by the caller and left to the
 * caller, or created here, tied to the stopped flag and disposed by dispose(). After dispose(),
 * isStopped reports true and canPublishMessage reports false.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.util.messages.ListenerDescriptor;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusFactory;
import com.intellij.util.messages.MessageBusOwner;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnectionProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangClientServerProviderImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCrashHandler;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerAccessorProviderImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry.ClangTelemetry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspaceImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspaceImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangDaemonContextImpl implements ClangDaemonContext {


  private static final Logger LOG = Logger.getInstance(ClangDaemonContextImpl.class.getName());

  /**
   * True when the Builder was given a path through setClangdPath, or when ClangUtils reported the
   * resolved path as custom.
   */
  private final boolean myIsCustomClangdUsed;
  @NotNull private final Project myProject;
  @NotNull private final String myDescriptor;

  @NotNull private final ClangdSettings mySettings;
  @NotNull private final MessageBus myMessageBus;

  /**
   * True only when the constructor created the bus itself; dispose() then disposes it, while a
   * caller-supplied bus is never disposed here.
   */
  private final boolean myOwnMessageBus;

  @NotNull private final ClangLocalWorkspace myLocalWorkspace;
  @NotNull private final ClangRemoteWorkspace myRemoteWorkspace;
  @NotNull private final ClangIdeFacade myIdeFacade;
  @NotNull private final ServerConnectionProvider myServerConnectionProvider;
  @NotNull private final ClangClientServerProvider myClientServerProvider;
  @NotNull private final ClangServerAccessorProvider myServerAccessorProvider;
  @NotNull private final Supplier<Obfuscator> myObfuscatorProvider;
  @NotNull private final ClangCrashHandler myGuard;
  @NotNull private final ClangTelemetry myTelemetry;

  @NotNull private final ClangUrlConverter myUrlConverter;
  @NotNull private final Charset myProtocolCharset;
  @NotNull private final ClangMessagesFilter myMessagesFilter;

  /**
   * Volatile so that threads calling isStopped or canPublishMessage see the write made in
   * dispose() without further locking.
   */
  private volatile boolean isStopped = false;
  private boolean myQobjectDefsSpecified = false;


  public ClangDaemonContextImpl(boolean isCustomClangdUsed,
                                @NotNull @NonNls String descriptor,
                                @NotNull Project project,
                                @NotNull ClangdSettings settings,
                                @NotNull ServerConnectionProvider connectionProvider,
                                @NotNull ClangClientServerProvider clientServerProvider,
                                @NotNull ClangServerAccessorProvider serverAccessorProvider,
                                @NotNull Supplier<Obfuscator> obfuscatorProvider,
                                @NotNull ClangUrlConverter urlConverter,
                                @NotNull ClangIdeFacade facade,
                                @Nullable MessageBus messageBus) {
    myDescriptor = descriptor;
    myIsCustomClangdUsed = isCustomClangdUsed;
    myProject = project;
    mySettings = settings;
    myServerConnectionProvider = connectionProvider;
    myClientServerProvider = clientServerProvider;
    myServerAccessorProvider = serverAccessorProvider;
    myObfuscatorProvider = obfuscatorProvider;
    myUrlConverter = urlConverter;
    myIdeFacade = facade;
    // Passing this before construction finishes works because the default bus's owner only calls
    // isStopped(), and field initialization has already set that flag to false.
    myMessageBus = messageBus != null
                   ? messageBus
                   : createDefaultMessageBus(this);
    myOwnMessageBus = messageBus == null;

    myLocalWorkspace = new ClangLocalWorkspaceImpl(urlConverter);
    myRemoteWorkspace = new ClangRemoteWorkspaceImpl();
    // These three receive the context while it is still being built: every field assigned above is
    // already set, but at the time of each call the fields assigned after it are still null.
    myGuard = new ClangCrashHandler(this);
    myTelemetry = new ClangTelemetry(this);
    // Fixed value; neither the constructor nor the Builder offers a way to change it.
    myProtocolCharset = StandardCharsets.UTF_8;
    myMessagesFilter = new ClangMessagesFilterImpl(this);
  }


  @Override
  public boolean isCustomClangdUsed() {
    return myIsCustomClangdUsed;
  }

  @Override
  @NotNull
  @NonNls
  public String getDescriptor() {
    return myDescriptor;
  }

  @Override
  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Override
  @NotNull
  public ClangdSettings getSettings() {
    return mySettings;
  }

  @NotNull
  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  @NotNull
  public ClangLocalWorkspace getLocalWorkspace() {
    return myLocalWorkspace;
  }

  @Override
  @NotNull
  public ClangRemoteWorkspace getRemoteWorkspace() {
    return myRemoteWorkspace;
  }

  @NotNull
  @Override
  public ClangIdeFacade getIdeFacade() {
    return myIdeFacade;
  }

  @Override
  @NotNull
  public ServerConnectionProvider getConnectionProvider() {
    return myServerConnectionProvider;
  }

  @Override
  @NotNull
  public ClangClientServerProvider getClientServerProvider() {
    return myClientServerProvider;
  }

  @Override
  @NotNull
  public ClangServerAccessorProvider getServerAccessorProvider() {
    return myServerAccessorProvider;
  }

  @NotNull
  @Override
  public ClangCrashHandler getCrashHandler() {
    return myGuard;
  }

  @NotNull
  @Override
  public ClangTelemetry getTelemetry() {
    return myTelemetry;
  }

  @NotNull
  @Override
  public ClangUrlConverter getUrlConverter() {
    return myUrlConverter;
  }

  @NotNull
  @Override
  public Charset getProtocolCharset() {
    return myProtocolCharset;
  }

  @NotNull
  @Override
  public ClangMessagesFilter getMessagesFilter() {
    return myMessagesFilter;
  }

  @NotNull
  @Override
  public Obfuscator createObfuscator() {
    return myObfuscatorProvider.get();
  }

  @Override
  public boolean shouldStartServerImmediately() {
    // Only the presence of a value under START_SERVER_IMMEDIATELY counts, not what it is, so any
    // stored object (even Boolean.FALSE) makes this return true.
    return myProject.getUserData(START_SERVER_IMMEDIATELY) != null;
  }

  @Override
  public boolean isStopped() {
    return isStopped;
  }

  @Override
  public boolean canPublishMessage() {
    // Both checks are needed: the context may be stopped through dispose(), or a caller-supplied
    // bus may have been disposed by its own owner while the context is still running.
    return !isStopped && !myMessageBus.isDisposed();
  }

  @Override
  public void dispose() {
    // The flag is set first so that canPublishMessage returns false, and the self-created bus
    // already reports itself disposed, before the facade is stopped and the bus is torn down.
    isStopped = true;
    myIdeFacade.stop();
    if (myOwnMessageBus) {
      Disposer.dispose(myMessageBus);
    }
  }

  // Standalone bus that reports itself disposed once the context is stopped.
  @NotNull
  private static MessageBus createDefaultMessageBus(@NotNull ClangDaemonContext context) {
    return MessageBusFactory.newMessageBus(new MessageBusOwner() {
      @NotNull
      @Override
      public Object createListener(@NotNull ListenerDescriptor descriptor) {
        // This owner cannot build listeners from descriptors, so any request of that kind fails at
        // once instead of returning a listener.
        throw new UnsupportedOperationException("Not supported.");
      }

      @Override
      public boolean isDisposed() {
        return context.isStopped();
      }
    });
  }

  /**
   * Collects optional overrides and produces a context; each unset override is filled in by the
   * private resolver methods below when create() runs.
   */
  public static class Builder {
    @NotNull
    @NonNls private final String myDescriptor;
    @NotNull private final Project myProject;

    @Nullable private ClangdSettings mySettings;
    @Nullable private ClangIdeFacade myFacade;
    @Nullable private ClangUrlConverter myConverter;
    @Nullable private File myClangdPath;
    @Nullable private MessageBus myMessageBus;

    private boolean myIsCustomClangdPath = false;

    public Builder(@NotNull @NonNls String descriptor, @NotNull Project project) {
      myDescriptor = descriptor;
      myProject = project;
      // Settings are loaded eagerly from the project, so a context built without setSettings still
      // uses the project's instance.
      mySettings = ClangdSettings.getInstance(project);
    }

    @NotNull
    public Builder setSettings(@NotNull ClangdSettings settings) {
      mySettings = settings;
      return this;
    }

    @NotNull
    public Builder setIdeFacade(@NotNull ClangIdeFacade facade) {
      myFacade = facade;
      return this;
    }

    @NotNull
    public Builder setUrlConverter(@NotNull ClangUrlConverter converter) {
      myConverter = converter;
      return this;
    }


    @NotNull
    public Builder setClangdPath(@NotNull File clangdPath) {
      myClangdPath = clangdPath;
      // An explicitly given path always counts as custom, and getClangdPath then skips the
      // ClangUtils lookup.
      myIsCustomClangdPath = true;
      return this;
    }

    @NotNull
    public Builder setMessageBus(@NotNull MessageBus messageBus) {
      myMessageBus = messageBus;
      return this;
    }

    
    @NotNull
    public ClangDaemonContextImpl create() {
      // This call must precede the constructor call below, because when no path was set it
      // overwrites myIsCustomClangdPath, which is passed as the first argument.
      File clangdPath = getClangdPath();

      LOG.info("Using clangd from: " + clangdPath);

      ServerConnectionProvider serverConnectionProvider =
        new ProcessServerConnectionProvider(myProject, clangdPath.getAbsolutePath());
      ClangClientServerProvider clientServerProvider = new ClangClientServerProviderImpl();
      ClangServerAccessorProvider serverAccessorProvider = new ClangServerAccessorProviderImpl();
      Supplier<Obfuscator> obfuscatorProvider = () -> new ObfuscatorImpl();

      return new ClangDaemonContextImpl(
        myIsCustomClangdPath,
        myDescriptor,
        myProject,
        getSettings(),
        serverConnectionProvider,
        clientServerProvider,
        serverAccessorProvider,
        obfuscatorProvider,
        getUrlConverter(),
        getIdeFacade(),
        getMessageBus()
      );
    }


    @NotNull
    private ClangIdeFacade getIdeFacade() {
      if (myFacade != null) {
        return myFacade;
      }

      // The project's user data is the second choice after an explicit setter; if it holds
      // nothing, a new implementation labelled with this builder's descriptor is created.
      ClangIdeFacade ideFacade = myProject.getUserData(ClangDaemonContext.IDE_FACADE_KEY);
      if (ideFacade == null) {
        ideFacade = new ClangIdeFacadeImpl(myDescriptor);
      }
      return ideFacade;
    }

    @NotNull
    private ClangdSettings getSettings() {
      return mySettings != null ? mySettings : ClangdSettings.getInstance(myProject);
    }

    @NotNull
    private ClangUrlConverter getUrlConverter() {
      if (myConverter != null) {
        return myConverter;
      }

      ClangUrlConverter urlConverter = myProject.getUserData(ClangDaemonContext.URL_CONVERTER_KEY);
      // The same precedence as for the facade: explicit converter, then the one stored on the
      // project, then a default converter.
      return urlConverter != null ? urlConverter : new ClangUrlConverter();
    }

    @NotNull
    private File getClangdPath() {
      if (myClangdPath != null) {
        return myClangdPath;
      }

      // The pair holds the executable file and whether it counts as custom; for example, a result
      // of (file, true) makes the built context report isCustomClangdUsed() as true.
      Pair<File, Boolean> resolvedClangdPath = ClangUtils.getClangdPath();

      myIsCustomClangdPath = resolvedClangdPath.second;
      return resolvedClangdPath.first;
    }

    @Nullable
    private MessageBus getMessageBus() {
      return myMessageBus;
    }


  }
}
