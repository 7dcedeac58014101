package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessIOExecutorService;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.ide.actions.RevealFileAction;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.RSyncUtil;
import com.intellij.ssh.SshBundle;
import com.intellij.ssh.SshRemoteHostIdentificationHasChangedException;
import com.intellij.util.SystemProperties;
import com.jetbrains.cidr.cpp.ToolchainsBundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class CidrRSyncUtil {

  /** Whether folders of the host are downloaded with rsync: when the registry asks for it and rsync can be used. */
  public static boolean canUseRSync(@NotNull String hostId) {
    return Registry.is("clion.remote.use.rsync") && RSyncUtil.canUseRSync();
  }

  @NotNull
  public static File rsyncDirToLocal(@NotNull RemoteHost host,
                                     @NotNull String remotePath,
                                     @NotNull String localPath,
                                     boolean downloadingToRoot) throws IOException {
    RemoteCredentials credentials = host.getCredentials();
    ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
    if (progressIndicator == null) progressIndicator = new EmptyProgressIndicator();
    // Into the root, the folder lands below the root under its remote path, as the other ways of downloading lay it out.
    String targetPath = downloadingToRoot ? FileUtil.join(localPath, RemoteUtil.suggestLocalPathName(remotePath)) : localPath;
    progressIndicator.checkCanceled();
    File logfile = FileUtil.createTempFile("rsync_download", ".log");
    File file;
    File fileList = null;
    // When text-file sync is enabled, only the remote files listed by the filter are downloaded; a
    // null path from the filter means no list is passed and the whole folder is synced.
    if (RemoteUtil.isTextFilesSyncEnabled()) {
      File fileListFile = FileUtil.createTempFile("fileList", ".txt");
      Path path = RemoteUtil.filterTextFiles(host, remotePath, fileListFile.toPath(), false, true);
      fileList = path == null ? null : path.toFile();
      if (path == null) FileUtil.delete(fileListFile);
    }
    try {
      file = new File(localPath);
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: rsync directory: " + remotePath + " -> " + localPath);
      }
      RSyncUtil.downloadFolderWithRSync(targetPath, remotePath, credentials, progressIndicator, fileList,
                                        logfile.getPath());
      // The log is deleted only after a successful download; on failure it stays on disk so the
      // notification's action can open it.
      FileUtil.delete(logfile);
    }
    catch (SshRemoteHostIdentificationHasChangedException e) {
      RemoteHostUtil.LOG.info("rsync: remote host identification has changed");
      @NlsSafe String title = "rsync";

      RemoteUtil.NOTIFICATION_GROUP.getValue().createNotification(title, ToolchainsBundle.message("remote.rsync.fix.message"), NotificationType.ERROR)
        .setSubtitle(e.getMessage())
        .addAction(NotificationAction.createSimpleExpiring(ToolchainsBundle.message("remote.rsync.fix"), () -> {
          // Removes the stale host key from known_hosts
          ProcessIOExecutorService.INSTANCE.execute(() -> {
            final GeneralCommandLine cmd = new GeneralCommandLine("ssh-keygen");
            cmd.addParameters("-f", SystemProperties.getUserHome() + "/.ssh/known_hosts");
            // On a non-standard port the entry is removed in the bracketed "[host]:port" form, for example
            // "[example.org]:2222"; on the standard port by the bare host.
            cmd.addParameters("-R", credentials.getPort() == 22
                                    ? credentials.getHost()
                                    : "[" + credentials.getHost() + "]:" + credentials.getPort());

            try {
              ProcessOutput output = ExecUtil.execAndGetOutput(cmd, RemoteHostUtil.DEFAULT_COMMAND_TIMEOUT);
              output.checkSuccess(RemoteHostUtil.LOG);
            }
            catch (ExecutionException e1) {
              // A failure to remove the key is only logged; the user is not notified again.
              RemoteHostUtil.LOG.error("ERROR: " + cmd.getCommandLineString(), e1);
            }
          });
        }))
        .addAction(NotificationAction.createSimple(SshBundle.message("notification.Anonymous.text.log.file"), () -> {
          RevealFileAction.openFile(logfile);
        }))
        .notify(null);

      throw new IOException(e);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.error("rsync directory failed: remote (" + remotePath + ") -> local (" + localPath + ")");
      throw new IOException(e);
    }
    finally {
      // The temporary file list is removed whether the download succeeded or failed.
      if (fileList != null) {
        FileUtil.delete(fileList);
      }
    }
    // Returns localPath as a File, without checking whether it exists; when downloading to the root,
    // the caller resolves the subfolder below it, as for the tar download.
    return file;
  }
}
