// Stand-in for the web deployment plug-in's TransferTask: a background transfer that builds its operation list, then performs it.
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class TransferTask {
  private TransferTask() {
  }

  public abstract static class ListBased extends Task.Backgroundable {
    private final ConnectionOwner myConnectionOwner;
    private final boolean myServerSideModification;
    private final PublishConfig myPublishConfig;
    private final Deployable myServer;

    protected ListBased(@Nullable Project project, @NotNull ConnectionOwner connectionOwner, boolean serverSideModification,
                        PublishConfig publishConfig, Deployable server, String title, boolean updateLocalHistory,
                        boolean background, boolean cancellable, @NotNull DeploymentRevisionTracker revisionTracker) {
      // The updateLocalHistory, background and revisionTracker arguments are ignored here, unlike
      // the plug-in's task, which uses them.
      super(project, title, cancellable);
      myConnectionOwner = connectionOwner;
      myServerSideModification = serverSideModification;
      myPublishConfig = publishConfig;
      myServer = server;
    }

    protected abstract ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException;

    /** A connection opened by the caller, or null to open one here. */
    protected @Nullable RemoteConnection getExistingConnection() {
      return null;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      try {
        RemoteConnection connection = getExistingConnection();
        if (connection == null) {
          connection = RemoteConnectionManager.getInstance().openConnection(myConnectionOwner, getTitle(), myServer,
                                                                            FileTransferConfig.Origin.Default, indicator, null);
        }
        ResultWithErrors result = buildOperationsList(new ExecutionContext(myServer, myPublishConfig, myServerSideModification,
                                                                           indicator, connection));
        for (TransferOperation operation : result.getOperations()) {
          indicator.checkCanceled();
          operation.perform();
        }
        if (!result.getErrors().getErrors().isEmpty()) {
          throw new IllegalStateException(String.join("\n", result.getErrors().getErrors()));
        }
      }
      catch (FileSystemException e) {
        throw new IllegalStateException(PublishUtils.getMessage(e, false), e);
      }
    }

    /** The operations of a transfer and the errors met while listing them. */
    public static class ResultWithErrors {
      private final List<TransferOperation> myOperations;
      private final DeploymentPathUtils.ErrorsAndExclusions myErrors;

      public ResultWithErrors(@NotNull List<TransferOperation> operations, @NotNull DeploymentPathUtils.ErrorsAndExclusions errors) {
        myOperations = operations;
        myErrors = errors;
      }

      public @NotNull List<TransferOperation> getOperations() {
        return myOperations;
      }

      public @NotNull DeploymentPathUtils.ErrorsAndExclusions getErrors() {
        return myErrors;
      }
    }
  }
}
