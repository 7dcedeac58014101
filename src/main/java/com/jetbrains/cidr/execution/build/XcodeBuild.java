/*
 * Starts Xcode builds and cleans for a project's build configuration and shows their output in the
 * Messages tool window. The public build and clean overloads fill in defaults and pass everything
 * to execute, which must run with read access. execute chains three asynchronous steps: the
 * prebuild manager yields, external build providers run their hooks on a pooled thread, and then
 * CidrBuild.execute creates the build process. That process comes from the build service or,
 * failing that, from an xcodebuild command line, and gets a console and message listener before it
 * starts. The context's result is returned at once and completes later, while MyMessageViewAdapter
 * counts errors and warnings into the context and decides whether the build tab is kept.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.ide.actions.RevealFileAction;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.pom.Navigatable;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.ContentsUtil;
import com.intellij.util.ui.MessageCategory;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CidrExecutionBundle;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeBuildService;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCWorkspaceFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.swift.codeinsight.highlighting.PrebuildManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeBuild {

  /**
   * Builds the project.
   *
   * @param buildConfiguration build configuration (produced product)
   * @return future with completion notification
   */
  public static ExecutionResult<CidrBuildResult> build(@NotNull Project project,
                                                       @NotNull BuildConfiguration buildConfiguration,
                                                       @NotNull Map<String, String> customProperties) {
    // A null session id here becomes a fresh random UUID further down, so each call without an id
    // gets its own session.
    return build(project, buildConfiguration, null, customProperties);
  }

  public static ExecutionResult<CidrBuildResult> build(@NotNull Project project,
                                                       @NotNull BuildConfiguration buildConfiguration,
                                                       @Nullable Object sessionId,
                                                       @NotNull Map<String, String> customProperties) {
    // No extra process listener is attached on this path.
    return build(project, buildConfiguration, sessionId, customProperties, null);
  }

  public static ExecutionResult<CidrBuildResult> build(@NotNull Project project,
                                                       @NotNull BuildConfiguration buildConfiguration,
                                                       @Nullable Object sessionId,
                                                       @NotNull Map<String, String> customProperties,
                                                       @Nullable ProcessListener additionalProcessListener) {

    // The target is read inside a read action; any XCTest target switches the action to building
    // for testing instead of for launch.
    final boolean isForTest =
      ReadAction.compute(() -> buildConfiguration.getTarget().isAnyXCTestTests());
    // When sessionId is null, UUID.randomUUID() supplies one, so execute never receives a null
    // session id.
    return execute(
      project, buildConfiguration, sessionId != null ? sessionId : UUID.randomUUID(), customProperties,
      isForTest ? XcodeBuildAction.BUILD_FOR_TEST : XcodeBuildAction.BUILD_FOR_LAUNCH,
      CidrExecutionBundle.message("task.execution.build"), additionalProcessListener);
  }

  public static ExecutionResult<CidrBuildResult> clean(@NotNull Project project,
                                                       @NotNull BuildConfiguration buildConfiguration,
                                                       @Nullable Object sessionId) {
    return clean(project, buildConfiguration, sessionId, null);
  }

  public static ExecutionResult<CidrBuildResult> clean(@NotNull Project project,
                                                       @NotNull BuildConfiguration buildConfiguration,
                                                       @Nullable Object sessionId,
                                                       @Nullable ProcessListener additionalProcessListener) {
    // Same test-or-launch choice as build, but cleaning takes no custom properties and always
    // passes an empty map.
    final boolean isForTest =
      ReadAction.compute(() -> buildConfiguration.getTarget().isAnyXCTestTests());
    return execute(
      project, buildConfiguration, sessionId != null ? sessionId : UUID.randomUUID(), Collections.emptyMap(),
      isForTest ? XcodeBuildAction.CLEAN_FOR_TEST : XcodeBuildAction.CLEAN_FOR_LAUNCH,
      CidrExecutionBundle.message("build.clean"), additionalProcessListener);
  }

  public static void showBuildFolder(@NotNull Project project) {
    File buildDir = getDerivedBuildFolder(project);
    // Returns silently when the project does not use a derived build location, because
    // getDerivedBuildFolder gives null then.
    if (buildDir == null) return;

    // The path is canonicalized before it is revealed in the system file manager.
    RevealFileAction.openFile(new File(FileUtil.toCanonicalPath(buildDir.getPath())));
  }

  public static boolean cleanBuildFolder(@NotNull File buildDir) {
    // Returns FileUtil.delete's success flag; a false result means the folder or part of it could
    // not be removed.
    return FileUtil.delete(buildDir);
  }

  @Nullable
  public static File getDerivedBuildFolder(@NotNull Project project) {
    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    if (metaData.shouldUseDerivedBuildLocation()) {
      return metaData.getDerivedBuildOrProductsDir();
    } else {
      return null;
    }
  }

  @NotNull
  private static CompletableFuture<Boolean> getBuildResultAsCompletableFuture(@NotNull CidrBuild.BuildContext context) {
    // Reduces the build result to its succeeded flag, so the prebuild manager can wait on a plain
    // boolean outcome of this build.
    return context.getResult().asCompletableFuture().thenApply(CidrBuildResult::getSucceeded);
  }

  private static ExecutionResult<CidrBuildResult> execute(@NotNull final Project project,
                                                          @NotNull BuildConfiguration buildConfiguration,
                                                          @NotNull Object sessionId,
                                                          @NotNull final Map<String, String> customProperties,
                                                          @NotNull final XcodeBuildAction buildAction,
                                                          @NotNull @Nls final String taskName, @Nullable ProcessListener additionalProcessListener) {
    // Precondition: callers must already hold read access; this asserts rather than acquiring it.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final BuildConfiguration configuration = buildConfiguration;

    // Both build actions map to the BUILD task type and both clean actions to CLEAN.
    final CidrBuild.BuildContext context = new CidrBuild.BuildContext(
      project, AppCodeBuildConfiguration.adapt(buildConfiguration.getConfiguration()),
      buildAction.isBuild() ? CidrBuildTaskType.BUILD : CidrBuildTaskType.CLEAN,
      taskName,
      AppCodeBundle.message("build.starting")
    );

    PrebuildManager prebuildManager = PrebuildManager.getInstance(project);
    // The prebuild manager receives a future of this build's success, and the future it returns
    // gates every later step.
    CompletableFuture<?> prebuildFuture = prebuildManager
      .yieldToBuildAsync(
        buildConfiguration.getResolveConfiguration(), buildAction,
        getBuildResultAsCompletableFuture(context)
      );
    // Both the value and any exception are ignored, so the build goes ahead even if yielding to
    // the build fails.
    prebuildFuture.whenComplete((__, ___) ->
      {
        CompletableFuture<Boolean> beforeBuildFuture = new CompletableFuture<>();
        // Provider hooks run off the calling thread; the finally block completes beforeBuildFuture
        // even if a hook throws, so the build is still started.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          try {
            XcodeExternalBuildProvider.EP_NAME.extensions()
              .forEach(it -> it.beforeBuild(project, configuration, buildAction));
          }
          finally {
            beforeBuildFuture.complete(true);
          }
        });
        // As with the prebuild step, the outcome of the hooks is ignored and the build always
        // proceeds.
        beforeBuildFuture.whenComplete((o, t) ->
          CidrBuild.execute(project, context, () -> {
            try {
              XcodeMetaData metaData = XcodeMetaData.getInstance(project);
              // Metadata is saved before the build data and process are created from it.
              metaData.save();
              try {
                XcodeBuildData buildData = XcodeBuildData.Companion.createFrom(buildAction, configuration, customProperties);
                // A null handler means the build service did not create a process for this build
                // data.
                ProcessHandler processHandler = createBuildProcessWithBuildService(project, buildData);
                // triggerFeature records which of the two ways produced the process; it is sent as
                // a usage event below.
                String triggerFeature = "buildservice";
                if (processHandler == null) {
                  // fallback to xcodebuild
                  processHandler = createBuildProcessWithXcodeBuild(buildData);
                  triggerFeature = "xcodebuild";
                }

                FUCounterUsageLogger.getInstance().logEvent(project, "appcode.build", triggerFeature);
                // The handler must be stored before the console and listener are set up, because
                // both read context.processHandler.
                context.processHandler = processHandler;
              }
              catch (ExecutionException e) {
                // The error is shown under the Messages tool window id and then rethrown, so the
                // outer catch also records it on the context.
                ExecutionUtil.handleExecutionError(project, "Messages", taskName, e);
                throw e;
              }

              // The extra listener is attached before startProcess, so it is registered before the
              // process is started.
              if (additionalProcessListener != null) {
                context.processHandler.addProcessListener(additionalProcessListener);
              }

              createBuildListenerAndConsole(project, configuration, context);
              // These build directories are passed to startProcess as the files to refresh.
              Collection<File> toRefresh = metaData.getAllBuildDirs();
              CidrBuild.startProcess(project, context, toRefresh);
            }
            catch (Throwable e) {
              context.error(e);
            }
          }));
      }
    );

    // This result is handed back before the prebuild, hook and process steps have necessarily run.
    return context.getResult();
  }

  private static ProcessHandler createBuildProcessWithXcodeBuild(@NotNull XcodeBuildData buildData) throws ExecutionException {
    GeneralCommandLine cmd = new GeneralCommandLine();
    // Puts /usr/local/bin ahead of the inherited PATH; for example "/usr/bin:/bin" becomes
    // "/usr/local/bin:/usr/bin:/bin".
    cmd.withEnvironment("PATH", "/usr/local/bin:" + cmd.getParentEnvironment().get("PATH"));

    cmd.setExePath(XcodeBase.getXcodebuildPath());

    XcodeMetaData metaData = buildData.getXcodeMetaData();
    XCWorkspaceFile workspace = metaData.getWorkspaceFile();
    // A workspace takes priority, then the metadata's root project or workspace file, and only
    // then the build data's own .xcodeproj.
    if (workspace != null) {
      cmd.addParameters("-workspace", workspace.getXCWorkspaceFile().getPath());
    }
    else {
      VirtualFile rootProjectFile = metaData.getProjectOrWorkspaceFile();

      if (rootProjectFile != null) {
        cmd.addParameters("-project", rootProjectFile.getPath());
      }
      else {
        cmd.addParameters("-project", buildData.getProjectFile().getXcodeProjFile().getPath());
      }
    }
    cmd.addParameters("-scheme", buildData.getScheme());

    cmd.setWorkDirectory(buildData.getProjectFile().getBaseDir().getPath());

    cmd.addParameters("-configuration", buildData.getConfiguration());
    File derivedDir = metaData.getDerivedDataDir();
    // Builds go into the metadata's derived data directory rather than the Xcode default location.
    cmd.addParameters("-IDECustomDerivedDataLocation=" + derivedDir.getPath());

    // Each build property is passed as a KEY=VALUE build setting argument.
    for (Map.Entry<String, String> entry : buildData.getBuildProperties().entrySet()) {
      cmd.addParameter(entry.getKey() + "=" + entry.getValue());
    }

    // arch wins over id, and a variant is joined with a comma; arch "arm64" with variant "v" gives
    // "arch=arm64,variant=v", while no arch, id or variant means no -destination argument.
    @NonNls final StringBuilder destination = new StringBuilder();
    if (buildData.getDestinationArch() != null) {
      destination.append("arch=").append(buildData.getDestinationArch());
    }
    else if (buildData.getDestinationId() != null) {
      destination.append("id=").append(buildData.getDestinationId());
    }
    final String sdkVariant = buildData.getSdkVariant();
    if (sdkVariant != null) {
      if (destination.length() != 0) destination.append(",");
      destination.append("variant=").append(sdkVariant);
    }
    if (destination.length() > 0) {
      cmd.addParameters("-destination", destination.toString());
    }
    // The destination timeout of 15 seconds is always passed, even when no destination is given.
    cmd.addParameters("-destination-timeout", "15");

    // Test-after-build is always turned off, so testing never runs as part of these builds.
    cmd.addParameter("TEST_AFTER_BUILD=NO");
    // The two clean actions share the plain clean action; only the build actions differ by
    // purpose.
    switch (buildData.getBuildAction()) {
      case BUILD_FOR_TEST: cmd.addParameters("build-for-testing"); break;
      case BUILD_FOR_LAUNCH: cmd.addParameters("build"); break;
      case CLEAN_FOR_TEST:  //fallthrough
      case CLEAN_FOR_LAUNCH: cmd.addParameters("clean"); break;
    }

    // A -toolchain argument is added only when a toolchain bundle id is known.
    @Nullable String toolchainBundleId = Xcode.getToolchainBundleId();
    if (toolchainBundleId != null) {
      cmd.addParameter("-toolchain");
      cmd.addParameter(toolchainBundleId);
    }

    String commandLineString = cmd.getCommandLineString();
    // The full command line is logged at info level before the process handler is created.
    OCLog.LOG.info(commandLineString);

    // Creating the handler can throw ExecutionException, which execute reports and rethrows.
    return new OSProcessHandler(cmd);
  }

  @Nullable
  private static ProcessHandler createBuildProcessWithBuildService(@NotNull Project project, @NotNull XcodeBuildData buildData) {
    // A null return triggers the xcodebuild fallback in execute.
    return XcodeBuildService.Companion.getInstance(project).createBuildProcessHandler(buildData);
  }

  /**
   * The console is made first because the messages listener needs its adapter;
   * context.processHandler must already be set.
   */
  public static void createBuildListenerAndConsole(@NotNull Project project, @NotNull BuildConfiguration configuration, @NotNull CidrBuild.BuildContext context) {
    MessageViewAdapter messageViewAdapter = createConsole(project, context);
    setupBuildMessagesListener(project, configuration, context, messageViewAdapter);
  }

  @NotNull
  public static MyMessageViewAdapter createConsole(@NotNull Project project, @NotNull CidrBuild.BuildContext context) {
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
    ContentManager contentManager = toolWindow.getContentManager();

    // The pair holds an action that shows the build log and a disposable that is later tied to the
    // tab's lifetime.
    Pair<AnAction, Disposable> showDisposableBuildLogAction = CidrBuild.initializeBuildLog(context, "AppCode_Build_");

    final XcodeBuildErrorTreeViewPanel errorView =
      XcodeBuildErrorTreeViewPanel.create(project, showDisposableBuildLogAction.first, contentManager);

    // The panel's stop control delegates to the build context, and the process counts as stopped
    // whenever the context is not running.
    errorView.setProcessController(new NewErrorTreeViewPanel.ProcessController() {
      @Override
      public void stopProcess() {
        context.stop();
      }

      @Override
      public boolean isProcessStopped() {
        return !context.isRunning();
      }
    });

    // hide tool window if it happen to be open
    toolWindow.hide(null);

    final Content content = ContentFactory.SERVICE.getInstance().createContent(errorView.getComponent(),
                                                                               CidrExecutionBundle.message("build.logToolWindowName"),
                                                                               true);
    // The build tab is added and selected; a tab with the same display name is replaced rather
    // than duplicated.
    ContentsUtil.addOrReplaceContent(contentManager, content, true);
    // Closing the tab disposes the error view and the build log disposable with it.
    Disposer.register(content, errorView);
    Disposer.register(content, showDisposableBuildLogAction.second);

    // This listener ties removal of the build tab to the build context.
    contentManager.addContentManagerListener(new CidrBuild.BuildContentRemoveListener(project, contentManager, content, context));

    final MyMessageViewAdapter messageViewAdapter = new MyMessageViewAdapter(errorView, toolWindow, content, context);

    // After termination the tab is closed only if the exit code is 0, no message activated the
    // window, and the user is not looking at the tab.
    context.processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull final ProcessEvent event) {
        UIUtil.invokeLaterIfNeeded(() -> {
          // The content manager may be disposed by the time this runs, for example after the
          // project closes.
          if (contentManager.isDisposed()) return;

          if (event.getExitCode() == 0) {
            if (!messageViewAdapter.shouldRetainAfterFinish) {
              if (!(toolWindow.isActive() && content.isSelected())) {
                contentManager.removeContent(content, true);
              }
            }
          }
        });
      }
    });

    return messageViewAdapter;
  }

  private static void setupBuildMessagesListener(@NotNull Project project, @NotNull BuildConfiguration configuration, @NotNull CidrBuild.BuildContext context, @NotNull MessageViewAdapter messageViewAdapter) {
    // When this registry flag is on, text output is parsed even for build service handlers.
    boolean forceOutputTextParsingBuildListener = Registry.is("appcode.build.log.always.parse.text.output");
    ProcessHandler buildProcessHandler = context.processHandler;
    ProgressIndicator progressIndicator = context.indicator;
    // Build service handlers supply structured log events; any other handler gets a listener that
    // parses the process output.
    if (buildProcessHandler instanceof XcodeBuildService.BuildProcessHandler && !forceOutputTextParsingBuildListener) {
      ((XcodeBuildService.BuildProcessHandler)buildProcessHandler)
        .setupBuildLogEventsListener(project, context.id, messageViewAdapter, progressIndicator);
    } else {
      buildProcessHandler.addProcessListener(
        new XcodeBuildListener(project, configuration, context.id, messageViewAdapter, progressIndicator)
      );
    }
  }

  /**
   * Routes build messages into the error view, counts errors and warnings on the context, and
   * brings the window forward for the first message worth showing.
   */
  private static class MyMessageViewAdapter implements MessageViewAdapter {
    private final XcodeBuildErrorTreeViewPanel myErrorView;
    private final ToolWindow myToolWindow;
    private final Content myContent;
    private final CidrBuild.BuildContext myContext;
    /**
     * Guards activation so the tool window is brought forward at most once per build.
     */
    private boolean hasActivated = false;
    /**
     * This starts as false and is set to true once a message activates the tool window, so the tab
     * is kept after a successful build only in that case.
     */
    public boolean shouldRetainAfterFinish = false;

    MyMessageViewAdapter(@NotNull XcodeBuildErrorTreeViewPanel errorView,
                         @NotNull ToolWindow toolWindow,
                         @NotNull Content content,
                         @NotNull CidrBuild.BuildContext context) {

      myErrorView = errorView;
      myToolWindow = toolWindow;
      myContent = content;
      myContext = context;
    }

    @Override
    public void addMessage(@NotNull final BuildMessage message, @Nullable final BuildMessage parentMessage, final boolean groupByFiles) {
      // The callback runs after the panel adds the message and does nothing once the tab is no
      // longer valid.
      myErrorView.addMessage(message, parentMessage, groupByFiles, () -> {
        if (!myContent.isValid()) return;
        showMessagesIfNecessary(message.getCategory());
      });
    }

    @Override
    public void closeSection(@NotNull final BuildMessage sectionMessage) {
      myErrorView.closeSection(sectionMessage);
    }

    @Override
    public void unfoldAllWarnings() {
      myErrorView.unfoldAllWarnings();
    }

    @Override
    public void addMessage(final int category, @Nullable final String group, @NotNull final String message, @NotNull final Navigatable navigatable) {
      // Posted to the UI thread; the message text is split into lines for the panel.
      UIUtil.invokeLaterIfNeeded(() -> {
        if (!myContent.isValid()) return;

        myErrorView.addMessage(category, StringUtil.splitByLines(message), group, navigatable, null, null, null);

        showMessagesIfNecessary(category);
      });
    }

    private void showMessagesIfNecessary(int category) {
      // Errors and warnings are counted on the context whether or not the window is activated.
      if (category == MessageCategory.ERROR) myContext.errors++;
      if (category == MessageCategory.WARNING) myContext.warnings++;

      // Only the first message that passes the filter activates the window, selects the tab and
      // its first message; later ones leave focus alone.
      if (!hasActivated && shouldShowMessages(category)) {
        shouldRetainAfterFinish = true;
        hasActivated = true;
        myToolWindow.activate(null, false, false);
        myToolWindow.getContentManager().setSelectedContent(myContent, false, false, true);
        myErrorView.selectFirstMessage();
      }
    }

    /**
     * Errors always qualify, warnings and infos only when the panel is not hiding them, and any
     * other category never does.
     */
    private boolean shouldShowMessages(int category) {
      if (category == MessageCategory.ERROR) {
        return true;
      }
      else if (category == MessageCategory.WARNING) {
        return !myErrorView.isHideWarnings();
      }
      else if (category == MessageCategory.INFORMATION) {
        return !myErrorView.isHideInfos();
      }
      else {
        return false;
      }
    }
  }
}
