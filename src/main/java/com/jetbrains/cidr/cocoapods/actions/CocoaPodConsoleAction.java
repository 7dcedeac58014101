/*
 * Base for pod file actions that run the pod executable through Ruby and stream its output into a
 * CocoaPods tab of the Messages tool window. performPodCommand saves open documents and Xcode
 * metadata, then builds the command line and hands it to performCommand. performCommand creates
 * the console with prepareConsole and runs the process in a background task via runSynchronously.
 * The outcome is then handled on the UI thread: it reports the exit code, notifies through
 * notifyUser, refreshes the local file system and calls the optional ActionHandler, unless the
 * project is disposed first.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.actions.CloseTabToolbarAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.DumbProgressIndicator;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.MessageView;
import com.intellij.util.ContentsUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsShellRunner;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CocoaPodConsoleAction extends CocoaPodFileAction {
  @NlsSafe private static final String CONSOLE_TITLE = "CocoaPods";

  public CocoaPodConsoleAction(@NotNull Supplier<@NlsActions.ActionText String> name) {
    super(name);
  }

  /**
   * Subclass actions are enabled only when the base check passes and CocoaPodsUtils reports a
   * non-null gem version.
   */
  @Override
  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    return super.isAvailable(project, e) && CocoaPodsUtils.getGemVersion() != null;
  }

  /**
   * Convenience overload: the working directory is the pod file's parent directory, and the single
   * command word is wrapped into a one-element list.
   */
  protected static void performPodCommand(@NotNull @NlsSafe String actionName,
                                          @NotNull PsiFile podFile,
                                          @NotNull @NonNls String command, @Nullable ActionHandler handler) {
    performPodCommand(actionName, podFile.getProject(), CocoaPodConsoleAction.getParentDir(podFile).getPath(),
                      Collections.singletonList(command), handler);
  }

  protected static void performPodCommand(@NotNull @NlsSafe String actionName,
                                          @NotNull Project project,
                                          @NotNull String podFileDir,
                                          @NotNull List<@NonNls String> command,
                                          @Nullable ActionHandler handler) {
    // Both saves run in a write action before the process starts, so pod reads the current editor
    // contents and Xcode metadata from disk rather than stale files.
    ApplicationManager.getApplication().runWriteAction(() -> {
      FileDocumentManager.getInstance().saveAllDocuments();
      XcodeMetaData.getInstance(project).save();
    });

    // The same SDK selects the no-color option and is passed to the Ruby runner. Example: command
    // ["install"] becomes [pod executable, "install", no-color option].
    final Sdk sdk = CocoaPodsUtils.getCurrentSdk();
    ArrayList<String> cmd = new ArrayList<>();
    cmd.add(CocoaPodsUtils.podExecutable());
    cmd.addAll(command);
    cmd.add(CocoaPodsUtils.noColorOption(sdk));

    performCommand(project, sdk, actionName, handler, podFileDir, cmd);
  }

  private static void performCommand(@NotNull Project project,
                                     @Nullable Sdk sdk,
                                     @NotNull @NlsSafe String actionName,
                                     @Nullable ActionHandler handler,
                                     @Nullable String workingDir, List<@NonNls String> command) {
    // The console is created before the task is queued, so the process handler started later on
    // the background thread has a view to attach to.
    final ConsoleView console = prepareConsole(project);
    @NlsSafe String fullName = CONSOLE_TITLE + " " + actionName;
    // The false argument makes the task non-cancellable; the title shows the full name followed by
    // "...".
    final Task.Backgroundable task = new Task.Backgroundable(project, fullName + "...", false, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        ProcessOutput output;
        try {
          output = runSynchronously(sdk, console, workingDir, command);
        }
        catch (ExecutionException e) {
          ApplicationManager.getApplication().invokeLater(() -> {
            ExecutionUtil.handleExecutionError(project, ToolWindowId.MESSAGES_WINDOW, CONSOLE_TITLE, e);
            if (handler != null) {
              handler.onFinished();
            }
          }, __ -> project.isDisposed());
          return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
          try {
            int exitCode = output.getExitCode();
            // A nonzero exit code prints an error line and brings the Messages window forward; in
            // unit test mode stderr is also logged as an error.
            if (exitCode != 0) {
              console.print(AppCodeBundle.message("cocoapods.failed.with.exit.code.0", exitCode), ConsoleViewContentType.ERROR_OUTPUT);
              final ToolWindow messagesToolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
              if (messagesToolWindow != null) {
                messagesToolWindow.activate(null);
              }
              if (ApplicationManager.getApplication().isUnitTestMode()) {
                OCLog.LOG.error("Failed with exit code: " + exitCode + ". Error message: " + output.getStderr());
              }
            }
            else {
              // onSuccess runs before the done message and the information notification, and only
              // for exit code 0.
              if (handler != null) {
                handler.onSuccess(project);
              }
              console.print(AppCodeBundle.message("cocoapods.done"), ConsoleViewContentType.SYSTEM_OUTPUT);
              notifyUser(project, AppCodeBundle.message("notification.content.finished", fullName), NotificationType.INFORMATION);
            }
            // The refresh runs for both success and failure, so files written by pod become
            // visible to the IDE.
            LocalFileSystem.getInstance().refreshWithoutFileWatcher(true);
          }
          finally {
            if (handler != null) {
              handler.onFinished();
            }
          }
        }, __ -> project.isDisposed());
      }
    };
    // In unit test mode the task runs on the calling thread with a dummy indicator; its result
    // handling is still posted through invokeLater.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(new DumbProgressIndicator());
    }
    else {
      task.queue();
    }
  }

  @NotNull
  private static ConsoleView prepareConsole(@NotNull Project project) {
    // The console sits in the center of a panel whose left edge holds a vertical toolbar with a
    // close action plus the console's own actions.
    final ConsoleView console = new TextConsoleBuilderImpl(project).getConsole();
    final DefaultActionGroup toolbarActions = new DefaultActionGroup();
    JComponent consoleComponent = new JPanel(new BorderLayout());
    consoleComponent.add(console.getComponent(), BorderLayout.CENTER);

    // The tab is added only once the message view is initialized; if there is no Messages window
    // the console is never shown. addOrReplaceContent replaces an existing tab of the same kind,
    // and registering the console with the content disposes it when the tab closes.
    MessageView.SERVICE.getInstance(project).runWhenInitialized(() -> {
        final ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
        if (toolWindow == null) return;

        final Content content = ContentFactory.SERVICE.getInstance().createContent(consoleComponent, CONSOLE_TITLE, true);
        final ContentManager contentManager = toolWindow.getContentManager();

        ContentsUtil.addOrReplaceContent(contentManager, content, true);
        Disposer.register(content, console);
    });

    toolbarActions.add(new CloseTabToolbarAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The tab is found by its panel component, so closing removes exactly the tab that holds
        // this console.
        final MessageView messageView = MessageView.SERVICE.getInstance(project);
        Content content = messageView.getContentManager().getContent(consoleComponent);
        if (content != null) messageView.getContentManager().removeContent(content, true);
      }
    });
    toolbarActions.addAll(console.createConsoleActions());

    consoleComponent.add(ActionManager.getInstance().createActionToolbar("CocoaPodConsole", toolbarActions, false).getComponent(),
                         BorderLayout.WEST);
    return console;
  }

  @NotNull
  private static ProcessOutput runSynchronously(@Nullable Sdk sdk, @NotNull ConsoleView console, @Nullable String workingDir, @NotNull List<String> command)
    throws ExecutionException {

    // The process factory builds a capturing handler and attaches the console on the UI thread,
    // waiting for that before returning. Output is therefore both shown live and captured into the
    // returned ProcessOutput.
    return CocoaPodsShellRunner.runRubyInPath(sdk, -1, (commandLine, __, allocatePty) -> {
        final CapturingProcessHandler handler = new CapturingProcessHandler(commandLine);
        UIUtil.invokeAndWaitIfNeeded((Runnable)() -> console.attachToProcess(handler));
        return handler;
      }, workingDir, command);
  }

  protected static void notifyUser(@NotNull Project project, @NotNull @NlsContexts.NotificationContent String contents, @NotNull NotificationType notificationType) {
    MessageView.SERVICE.getInstance(project).runWhenInitialized(() -> {
      // An already registered group is reused; otherwise a tool-window group bound to the Messages
      // window is created. Posting waits for the message view to initialize.
      String displayId = "CocoaPods";
      NotificationGroup notificationGroup = NotificationGroup.findRegisteredGroup(displayId);
      if (notificationGroup == null) {
        notificationGroup = NotificationGroup.toolWindowGroup(displayId, ToolWindowId.MESSAGES_WINDOW, false);
      }
      notificationGroup.createNotification(contents, notificationType).notify(project);
    });
  }

  @NotNull
  protected static VirtualFile getParentDir(@NotNull PsiFile podFile) {
    final PsiDirectory parent = podFile.getParent();
    // The pod file must live in a directory; that directory is used as the working directory for
    // the command.
    OCLog.LOG.assertTrue(parent != null);
    return parent.getVirtualFile();
  }

  /**
   * Callbacks from performCommand, run on the UI thread: onSuccess only after exit code 0,
   * onFinished after every handled outcome, including a launch failure.
   */
  interface ActionHandler {

    void onSuccess(@NotNull Project project);
    
    void onFinished();
  }
}
