/*
 * Builds and holds the per-project context that a clangd service runs in: the clangd launcher,
 * files registry, IDE facade, guard, telemetry, memory watchdog and URL converter. The static
 * create() and the Builder both assemble clangd's fixed arguments and a
 * ProcessServerConnectionProvider, then call a private constructor. Only the Builder carries a
 * message bus, module paths and the indexer flag, each falling back to a project default when
 * unset. Collaborators are made once per context and the getters return those same instances.
 * dispose() sets the stopped flag that isStopped() reports, and the clients-listener subscription
 * is parented to the context.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdClientsListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import com.intellij.util.messages.MessageBus;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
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
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFilesRegistry;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangDaemonContextImpl implements ClangDaemonContext {
  private static final Logger LOG = Logger.getInstance(ClangDaemonContextImpl.class.getName());
  /**
   * Read once when the class loads; when set, both creation paths pass it to clangd as
   * -trace=<path>.
   */
  private static final String CLANGD_LOG_PATH = System.getProperty("CLANGD_LOG_PATH");
  private final boolean myIsCustomClangdUsed;
  @NotNull
  private final Project myProject;
  @NotNull
  private final ClangFilesRegistry myFilesRegistry;
  @NotNull
  private final ClangIdeFacade myIdeFacade;
  @NotNull
  private final ServerConnectionProvider myServerConnectionProvider;
  @NotNull
  private final ClangClientServerProvider myClientServerProvider;
  @NotNull
  private final ClangServerAccessorProvider myServerAccessorProvider;
  @NotNull
  private final ClangBlackList myGuard;
  @NotNull
  private final ClangTelemetry myTelemetry;
  @NotNull
  private final ClangMemoryUsageWatchDogImpl myMemoryUsageWatchDog;
  @NotNull
  private final ClangUrlConverter myUrlConverter;
  @NotNull
  private final Charset myProtocolCharset;
  /**
   * Volatile so that a dispose on one thread is seen by isStopped calls on others.
   */
  private volatile boolean isStopped = false;

  /**
   * Launches the clangd at clangdPath with the fixed arguments; the converter is the project's
   * user-data one if present, else a new one. Contexts made here leave the Builder-only fields
   * null and false, so the module paths and the bus use project defaults and isRegularIndexer is
   * false.
   */
  @NotNull
  public static ClangDaemonContextImpl create(@NotNull Project project, @NotNull File clangdPath, boolean isCustomClangd) {
    LOG.info("Using clangd from: " + clangdPath);

    ClangUrlConverter urlConverter = project.getUserData(URL_CONVERTER_KEY);
    if (urlConverter == null) {
      urlConverter = new ClangUrlConverter();
    }

    List<String> params = new ArrayList<>();
    params.add("-clion-mode");
    // The same three fixed arguments are repeated in Builder.create; editing only one list makes
    // the two kinds of context start clangd differently.
    params.add("-update-debounce=0");
    params.add("-index=false");
    if (CLANGD_LOG_PATH != null) {
      params.add("-trace=" + CLANGD_LOG_PATH);
    }

    // The absolute path is taken so that the command line does not depend on the working
    // directory.
    ServerConnectionProvider connectionProvider = new ProcessServerConnectionProvider(project, clangdPath.getAbsolutePath(), params);
    ClangClientServerProvider clientServerProvider = new ClangClientServerProviderImpl();
    ClangServerAccessorProvider serverAccessorProvider = new ClangServerAccessorProviderImpl();

    return new ClangDaemonContextImpl(isCustomClangd, project, connectionProvider, clientServerProvider, serverAccessorProvider, urlConverter);
  }

  private ClangDaemonContextImpl(boolean isCustomClangd,
                                 @NotNull Project project,
                                 @NotNull ServerConnectionProvider serverConnectionProvider,
                                 @NotNull ClangClientServerProvider clientServerProvider,
                                 @NotNull ClangServerAccessorProvider serverAccessorProvider,
                                 @NotNull ClangUrlConverter converter) {
    myIsCustomClangdUsed = isCustomClangd;
    myProject = project;
    myServerConnectionProvider = serverConnectionProvider;
    myClientServerProvider = clientServerProvider;
    myServerAccessorProvider = serverAccessorProvider;
    myUrlConverter = converter;
    // The registry, telemetry and, through the registry, the guard all work with the same
    // converter the context exposes.
    myFilesRegistry = new ClangFilesRegistry(converter);
    myIdeFacade = new ClangIdeFacadeImpl();
    myGuard = new ClangBlackList(project, myFilesRegistry);
    myTelemetry = new ClangTelemetry(project, converter);
    // The connection is parented to this context, so the subscription lasts until the context is
    // disposed through the platform's disposer.
    project.getMessageBus().connect(this).subscribe(ClangdClientsListener.TOPIC, myTelemetry.getClientsTelemetry());
    // The watchdog receives this context while the constructor is still running;
    // myProtocolCharset, assigned on the next line, is not set yet at that moment.
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(this, project);
    myProtocolCharset = StandardCharsets.UTF_8;
  }

  /**
   * The context a Builder makes: the given facade, converter, message bus and module paths; the
   * module paths and the bus left null fall back to the project's.
   */
  private ClangDaemonContextImpl(boolean isCustomClangd,
                                 @NotNull Project project,
                                 @NotNull ServerConnectionProvider serverConnectionProvider,
                                 @NotNull ClangUrlConverter converter,
                                 @NotNull ClangIdeFacade ideFacade,
                                 @NotNull Builder builder) {
    myIsCustomClangdUsed = isCustomClangd;
    myProject = project;
    myServerConnectionProvider = serverConnectionProvider;
    // Unlike the other constructor, the client-server and accessor providers are always created
    // here; the Builder offers no way to supply them.
    myClientServerProvider = new ClangClientServerProviderImpl();
    myServerAccessorProvider = new ClangServerAccessorProviderImpl();
    myUrlConverter = converter;
    myFilesRegistry = new ClangFilesRegistry(converter);
    myIdeFacade = ideFacade;
    myGivenMessageBus = builder.myMessageBus;
    myGivenClangdModulesPath = builder.myClangdModulesPath;
    myGivenCpp20ModulesPath = builder.myCpp20ModulesPath;
    myGivenCpp20ModuleMapPath = builder.myCpp20ModuleMapPath;
    myGivenModuleMapPath = builder.myModuleMapPath;
    // Only this constructor sets the indexer flag; contexts from the static create keep it false.
    myRegularIndexer = builder.myIndexer;
    myGuard = new ClangBlackList(project, myFilesRegistry);
    myTelemetry = new ClangTelemetry(project, converter);
    project.getMessageBus().connect(this).subscribe(ClangdClientsListener.TOPIC, myTelemetry.getClientsTelemetry());
    myMemoryUsageWatchDog = new ClangMemoryUsageWatchDogImpl(this, project);
    myProtocolCharset = StandardCharsets.UTF_8;
  }

  /**
   * These fields have no initializer and only the Builder constructor assigns them, so the other
   * path leaves them null and false.
   */
  @Nullable private MessageBus myGivenMessageBus;
  private boolean myRegularIndexer;
  @Nullable private String myGivenClangdModulesPath;
  @Nullable private String myGivenCpp20ModulesPath;
  @Nullable private String myGivenCpp20ModuleMapPath;
  @Nullable private String myGivenModuleMapPath;

  /**
   * Builds a context for one service of the project, named by its descriptor ("main", "indexer").
   * The clangd is the one CLANGD_PATH names, else the bundled one.
   */
  public static final class Builder {
    /**
     * Used only in the log line and, when no facade was set, to ask ClangdBridge for one.
     */
    @NotNull @NonNls private final String myDescriptor;
    @NotNull private final Project myProject;
    /**
     * Becomes the built context's isRegularIndexer and, when no facade was set, is also passed to
     * ClangdBridge.
     */
    private boolean myIndexer;
    @Nullable private ClangUrlConverter myConverter;
    @Nullable private ClangIdeFacade myFacade;
    @Nullable private MessageBus myMessageBus;
    @Nullable private String myClangdModulesPath;
    @Nullable private String myCpp20ModulesPath;
    @Nullable private String myCpp20ModuleMapPath;
    @Nullable private String myModuleMapPath;

    public Builder(@NotNull @NonNls String descriptor, @NotNull Project project) {
      myDescriptor = descriptor;
      myProject = project;
    }

    /**
     * Each setter stores its value and returns this for chaining; calling one again replaces the
     * earlier value.
     */
    public @NotNull Builder setIndexer(boolean indexer) {
      myIndexer = indexer;
      return this;
    }

    public @NotNull Builder setUrlConverter(@NotNull ClangUrlConverter converter) {
      myConverter = converter;
      return this;
    }

    public @NotNull Builder setIdeFacade(@NotNull ClangIdeFacade facade) {
      myFacade = facade;
      return this;
    }

    public @NotNull Builder setMessageBus(@NotNull MessageBus messageBus) {
      myMessageBus = messageBus;
      return this;
    }

    public @NotNull Builder setClangdModulesPath(@NotNull String path) {
      myClangdModulesPath = path;
      return this;
    }

    public @NotNull Builder setCpp20ModulesPath(@NotNull String path) {
      myCpp20ModulesPath = path;
      return this;
    }

    public @NotNull Builder setCpp20ModuleMapPath(@NotNull String path) {
      myCpp20ModuleMapPath = path;
      return this;
    }

    public @NotNull Builder setModuleMapPath(@NotNull String path) {
      myModuleMapPath = path;
      return this;
    }

    /**
     * Unset converter and facade: the project's converter (else a new one) and the facade the
     * clangd bridge makes for the descriptor and the indexer flag.
     */
    public @NotNull ClangDaemonContextImpl create() {
      // The system property wins over the environment variable of the same name; only when both
      // are absent is the bundled clangd used, named clangd.exe on Windows.
      String customPath = System.getProperty(ClangdLanguageServiceProvider.CLANGD_PATH);
      if (customPath == null) customPath = System.getenv(ClangdLanguageServiceProvider.CLANGD_PATH);
      File clangdPath = customPath != null
                        ? new File(customPath)
                        : ClangUtils.getBuiltinClangToolPath(SystemInfo.isWindows ? "clangd.exe" : "clangd");
      LOG.info("Using clangd from: " + clangdPath + " (" + myDescriptor + ")");

      // Converter order: the one set on the builder, then the project's user data, then a new
      // instance.
      ClangUrlConverter converter = myConverter != null ? myConverter : myProject.getUserData(URL_CONVERTER_KEY);
      if (converter == null) converter = new ClangUrlConverter();
      ClangIdeFacade facade = myFacade != null ? myFacade : ClangdBridge.createClangIdeFacade(myDescriptor, myIndexer);

      List<String> params = new ArrayList<>();
      params.add("-clion-mode");
      params.add("-update-debounce=0");
      params.add("-index=false");
      if (CLANGD_LOG_PATH != null) {
        params.add("-trace=" + CLANGD_LOG_PATH);
      }
      ServerConnectionProvider connectionProvider = new ProcessServerConnectionProvider(myProject, clangdPath.getAbsolutePath(), params);
      // A non-null custom path marks the context as using a custom clangd even if no file is
      // there; the connection provider reports a missing file only when create() is called on it.
      return new ClangDaemonContextImpl(customPath != null, myProject, connectionProvider, converter, facade, this);
    }
  }

  @Override
  public boolean isCustomClangdUsed() {
    return myIsCustomClangdUsed;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public ClangFilesRegistry getFilesRegistry() {
    return myFilesRegistry;
  }

  @NotNull
  @Override
  public ClangIdeFacade getIdeFacade() {
    return myIdeFacade;
  }

  @NotNull
  @Override
  public ServerConnectionProvider getConnectionProvider() {
    return myServerConnectionProvider;
  }

  @NotNull
  @Override
  public ClangClientServerProvider getClientServerProvider() {
    return myClientServerProvider;
  }

  @NotNull
  @Override
  public ClangServerAccessorProvider getServerAccessorProvider() {
    return myServerAccessorProvider;
  }

  @NotNull
  @Override
  public ClangBlackList getGuard() {
    return myGuard;
  }

  @NotNull
  @Override
  public ClangTelemetry getTelemetry() {
    return myTelemetry;
  }

  @NotNull
  @Override
  public ClangMemoryUsageWatchDog getMemoryUsageWatchDog() {
    return myMemoryUsageWatchDog;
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

  @Override
  public boolean shouldStartServerImmediately() {
    // Only the presence of the key counts; any non-null value turns immediate start on.
    return myProject.getUserData(START_SERVER_IMMEDIATELY) != null;
  }

  @Override
  public boolean isStopped() {
    return isStopped;
  }

  @Override
  public void dispose() {
    // Only the flag changes here; the bus connection goes away when the platform's disposer
    // disposes this context as its parent.
    isStopped = true;
  }

  /**
   * Starts false; volatile so that a value set on one thread is visible to readers on others.
   */
  private volatile boolean myCpp20ModulesEnabled = false;

  /**
   * The module maps live in the IDE's system folder, one folder per project.
   */
  @NotNull
  private String getModulesDir() {
    return getModulesDir(myProject);
  }

  private static @NotNull String getModulesDir(@NotNull Project project) {
    // Example: with system path /sys and location hash ab12, this gives /sys/clangd/ab12.
    return PathManager.getSystemPath() + "/clangd/" + project.getLocationHash();
  }

  @Override
  public @NotNull String getCpp20ModuleMapPath() {
    // Each of the three module paths prefers the Builder's value; otherwise, for the example
    // folder, this one is /sys/clangd/ab12/cpp20.modulemap.
    return myGivenCpp20ModuleMapPath != null ? myGivenCpp20ModuleMapPath : getModulesDir() + "/cpp20.modulemap";
  }

  @Override
  public @NotNull String getCpp20ModulesPath() {
    return myGivenCpp20ModulesPath != null ? myGivenCpp20ModulesPath : getModulesDir() + "/cpp20modules";
  }

  @Override
  public @NotNull String getModuleMapPath() {
    return myGivenModuleMapPath != null ? myGivenModuleMapPath : getModulesDir() + "/module.modulemap";
  }

  @Override
  public boolean isCpp20ModulesEnabled() {
    return myCpp20ModulesEnabled;
  }

  @Override
  public void setCpp20ModulesEnabled(boolean cpp20ModulesEnabled) {
    myCpp20ModulesEnabled = cpp20ModulesEnabled;
  }

  /**
   * Field initializers run before the constructor body, while myFilesRegistry is still null; the
   * registry is therefore passed as a supplier, which reads the field each time the workspace
   * calls it.
   */
  private final ClangRemoteWorkspace myRemoteWorkspace = new ClangRemoteWorkspace(this::getFilesRegistry);

  @Override
  public @NotNull ClangRemoteWorkspace getRemoteWorkspace() {
    return myRemoteWorkspace;
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    // Contexts from the static create always use the project's bus, because only the Builder
    // supplies another.
    return myGivenMessageBus != null ? myGivenMessageBus : myProject.getMessageBus();
  }

  @Override
  public boolean isRegularIndexer() {
    return myRegularIndexer;
  }

  @Override
  public @NotNull String getClangdModulesPath() {
    return myGivenClangdModulesPath != null ? myGivenClangdModulesPath : getClangdModulesPath(myProject);
  }

  /** Where the indexer keeps the modules it builds for the project, known also while no service runs. */
  static @NotNull String getClangdModulesPath(@NotNull Project project) {
    // Example: for the modules folder /sys/clangd/ab12 this gives /sys/clangd/ab12/clangdModules;
    // package-private so that code in this package can find it without a context.
    return getModulesDir(project) + "/clangdModules";
  }
}
