/*
 * Gives the rest of the program a view of a machine reached over SSH: running and signalling
 * remote processes, translating between local and remote paths, and copying remote files and
 * directories into a per-host local cache. Paths pass through the path mapper and then into an
 * SSH-backed NIO file system. The batch download path skips anything the mapper can translate,
 * fetches the rest under the cache directory and records each claimed path in a session map so
 * later calls skip it. Directories go by rsync, a tar archive or a plain download, chosen by
 * availability and registry flags. The temp directory and tar availability are probed once and
 * then kept in fields.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.ssh.RSyncUtil;
import com.intellij.ssh.attach.SshAttachHost;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.nio.UnixSshFileSysProvider;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.PathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.SLRUMap;
import com.intellij.util.io.PathKt;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteHost implements MappedHost {

  /**
   * Host identifier; when the caller passes none it is built from the credentials, and it is also
   * passed as the deployment id on every download.
   */
  @NotNull
  private final String myId;
  @NotNull
  private final OSType myOSType;
  @NotNull
  private final RemoteCredentials myCredentials;
  @NotNull
  private final PathMapper myPathMapper;
  @NotNull
  private final FileSystem myFS;
  /**
   * Root under which unmapped remote paths are mirrored: the IDE system path, then ".remote", the
   * host-port prefix and the id (or the prefix again when no id was given).
   */
  @NotNull
  private final File myCacheDirectory;
  /**
   * Remote path to local cache path for paths claimed during this session; putIfAbsent lets only
   * one caller win the claim, and a failed download removes the entry again so a later call
   * retries.
   */
  @NotNull
  private final ConcurrentMap<@NotNull String, @NotNull String> myDownloadCache =
    new ConcurrentHashMap<>();
  @Nullable
  private final Project myProject;
  /**
   * Bounded LRU of canonical paths computed with symlink resolution; every access is made while
   * holding this map's own monitor.
   */
  @NotNull
  private final SLRUMap<@NotNull String, @NotNull String> mySymlinkCache = new SLRUMap<>(10000, 10000);
  /**
   * Filled on the first call to getTempDirectory and reused afterwards.
   */
  private Path myTempDirectory = null;
  /**
   * Null means the remote machine has not been probed yet; after the first probe the answer is
   * kept for the object's lifetime.
   */
  private Boolean myIsTarAvailable = null;

  public RemoteHost(@Nullable final String id,
                    @NotNull final SshConfig sshConfig,
                    @NotNull final OSType osType,
                    @NotNull final PathMapper pathMapper,
                    @Nullable Project project) {
    this(id, getCredentials(sshConfig), osType, pathMapper, project);
  }

  @NotNull
  private static RemoteCredentials getCredentials(@NotNull SshConfig sshConfig) {
    // Prefers the currently stored UI data for this config's id, copied into credentials; if
    // nothing is stored, the config itself is wrapped instead.
    SshUiData data = SshConfigManager.getInstance(null).findCurrentDataById(sshConfig.getId());
    return data == null ? new SshUiData(sshConfig) : data.copyToCredentials();
  }

  public RemoteHost(@Nullable final String id,
                    @NotNull final RemoteCredentials credentials,
                    @NotNull final OSType osType,
                    @NotNull final PathMapper pathMapper,
                    @Nullable Project project) {
    // Without an explicit id the credentials string becomes the id, so two hosts built from equal
    // credentials share one id.
    myId = id != null ? id : RemoteCredentialsHolder.getCredentialsString(credentials);
    myOSType = osType;
    myCredentials = credentials;
    myPathMapper = pathMapper;

    try {
      URI uri = new URI("ssh:///");
      myFS = new UnixSshFileSysProvider(credentials).newFileSystem(uri, Collections.emptyMap());
    }
    catch (URISyntaxException | IOException e) {
      throw new IllegalArgumentException(e);
    }

    // Colons are replaced because they cannot appear in file names on every platform; a host
    // "fe80::1" on port 22 gives the directory name "fe80--1_22".
    String prefix = credentials.getHost().replace(":", "-") + "_" + credentials.getPort();
    String suffix = id != null ? id : prefix;

    myCacheDirectory = Paths.get(PathManager.getSystemPath(), ".remote", prefix, suffix).toFile();
    // The cache directory is created up front, so later downloads can assume it exists.
    FileUtil.createDirectory(myCacheDirectory);

    myProject = project;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  @NotNull
  public OSType getOSType() {
    return myOSType;
  }

  @Override
  @NotNull
  public ProcessOutput runProcess(@NotNull GeneralCommandLine cl, @Nullable ProgressIndicator indicator, int timeout)
    throws ExecutionException {
    return RemoteUtil.runRemoteProcess(myPathMapper, cl, myCredentials, indicator, timeout);
  }

  @Override
  @NotNull
  public CidrProcessBuilder createProcessBuilder() {
    return RemoteUtil.createRemoteProcess(myCredentials, myPathMapper, null);
  }

  @Override
  public void destroyProcess(@NotNull BaseProcessHandler handler) {
    // Destroying the local handler comes first. The remote pkill -f then sends SIGKILL to every
    // remote process whose command line matches this text.
    handler.destroyProcess();

    String cmdLine = handler.getCommandLine();
    GeneralCommandLine cmd = new GeneralCommandLine("pkill", "-9", "-f", cmdLine);
    try {
      runProcess(cmd, null, 0);
    }
    catch (ExecutionException e) {
      // Failure is only logged, because the local handler has already been destroyed by this
      // point.
      RemoteHostUtil.LOG.warn("Cannot destroy remote process: " + cmdLine, e);
    }
  }

  @Override
  public void killProcessTree(@NotNull BaseProcessHandler handler) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: kill process tree: " + handler.getCommandLine());
    }
    RemoteUtil.killProcessTree(handler);
  }

  @Override
  @NotNull
  public List<ProcessInfo> getProcessList() throws ExecutionException {
    return new SshAttachHost(myCredentials).getProcessList();
  }

  @Override
  public int sendSignal(int pid, @NotNull String signalName) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: send signal: " + signalName + " to pid: " + pid);
    }

    // Returns the exit status of the remote kill command: 0 when the signal was delivered, and
    // non-zero when kill itself failed. It returns -1 when the command could not be run at all.
    GeneralCommandLine cmd = new GeneralCommandLine("kill", "-s", signalName, Integer.toString(pid));
    try {
      return runProcess(cmd, null, 0).getExitCode();
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot send signal to remote process (pid = " + pid + ", signal = " + signalName + ")", e);
      return -1;
    }
  }

  @Override
  @NotNull
  public Path getPath(String first, String... more) {
    // Each segment is converted to its remote form on its own before joining, so a mapped local
    // prefix is translated in whichever argument it appears.
    String[] newMore = new String[more.length];
    for (int i = 0; i < more.length; i++) {
      newMore[i] = myPathMapper.convertToRemote(more[i]);
    }
    return myFS.getPath(myPathMapper.convertToRemote(first), newMore);
  }

  @Override
  @NotNull
  public String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
    String value;

    // The lookup and the store are locked separately, so two threads may resolve the same path at
    // once; both store the same kind of result, so the duplicate work is harmless. Only resolved
    // results are cached, so a call without resolution neither reads nor stores them.
    synchronized (mySymlinkCache) {
      value = resolveSymlink ? mySymlinkCache.get(filePath) : null;
      if (value != null) return value;
    }

    // normalize drops "." and ".." segments, so "/a/./b/../c" becomes "/a/c". Only the final path
    // element is tested for being a link; a plain path is returned as it stands.
    Path remotePath = getPath(filePath).normalize();
    value = resolveSymlink && Files.isSymbolicLink(remotePath)
            ? RemoteHostUtil.resolveSymlink(this, remotePath.toString())
            : remotePath.toString();

    synchronized (mySymlinkCache) {
      if (resolveSymlink) mySymlinkCache.put(filePath, value);
    }

    return value;
  }

  @Override
  @NotNull
  public PathMapper getPathMapper() {
    return myPathMapper;
  }

  @NotNull
  @Override
  public Path getTempDirectory() {
    if (myTempDirectory == null) {
      try {
        // Generates a remote temp file name and keeps its parent directory. If generation throws,
        // the fallback is "/tmp/".
        String path = RemoteUtil.generateTempFileName(myCredentials, myOSType);
        myTempDirectory = getPath(path).getParent();
      }
      catch (Exception e) {
        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);
        myTempDirectory = getPath("/tmp/");
      }
    }
    return myTempDirectory;
  }

  @NotNull
  @Override
  public Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // Files.createTempDirectory accepts only a prefix, so the suffix is folded into it. Prefix
    // "build" with suffix "_x" yields a directory whose name starts with "build_x".
    prefix += StringUtil.notNullize(suffix);
    return Files.createTempDirectory(getTempDirectory(), prefix);
  }

  @NotNull
  @Override
  public NamedPipe openNamedPipe() throws ExecutionException {
    return RemoteUtil.openPipe(myCredentials, myOSType);
  }

  @Override
  @NotNull
  public String getHostId() {
    return myId;
  }

  @NotNull
  @Override
  public File resolvePath(@NotNull Path remoteFile) throws IOException {
    String remotePath = remoteFile.toString();
    // Downloads into the mapped local location rather than the cache directory, so the returned
    // file sits where the mapper says the remote file belongs.
    String localPath = myPathMapper.convertToLocal(remotePath);
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @NotNull
  @Override
  public File resolvePath(@NotNull File localFile) throws IOException {
    String localPath = localFile.getPath();
    // Mirror of the overload above: starts from a local path, maps it to the remote side, then
    // downloads back to the same local path.
    String remotePath = myPathMapper.convertToRemote(localPath);
    Path remoteFile = getPath(remotePath);
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @Override
  @NotNull
  public List<File> resolveAndCache(@NotNull List<String> remotePaths) {
    final long startedAt = System.currentTimeMillis();
    final List<File> files = optimiseAndResolveAndCache(remotePaths);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: resolveAndCache took " + StringUtil.formatDuration(System.currentTimeMillis() - startedAt));
    }
    return files;
  }

  @Override
  public void invalidateCache() {
    // Deletion happens asynchronously, while the session map is cleared at once. The next
    // resolveAndCache therefore no longer treats earlier downloads as present.
    FileUtil.asyncDelete(myCacheDirectory);
    myDownloadCache.clear();
  }

  @NotNull
  @Override
  public Map<String, String> readEnvironmentFile(@NotNull final String file) throws IOException, ExecutionException {
    //noinspection ConstantConditions
    String remoteFile = getPathMapper().convertToRemote(file);
    //noinspection ConstantConditions
    return CidrToolsUtil.readLinuxEnvironmentFromFile(remoteFile, this);
  }

  @NotNull
  private List<File> optimiseAndResolveAndCache(@NotNull List<String> remotePaths) {
    // Returning early on empty input avoids looking up a progress indicator and refreshing the
    // file system for nothing.
    if (remotePaths.isEmpty()) return Collections.emptyList();

    final ProgressIndicator progressIndicator = getProgressIndicator();

    // Downloads run over the reduced list from SystemUtil.removeRedundant, but the result below is
    // built from the original list. It has one File per input, in input order, duplicates
    // included.
    final List<String> paths = SystemUtil.removeRedundant(remotePaths);
    for (String path : paths) {
      resolveAndCache(path, progressIndicator);
    }

    final List<File> result = new ArrayList<>(remotePaths.size());
    for (String path : remotePaths) {
      // Mapped paths point at their local counterparts; any other path is appended after a slash
      // to the cache directory, where resolveAndCache placed it.
      String res = myPathMapper.canReplaceRemote(path) ? myPathMapper.convertToLocal(path) : myCacheDirectory.getPath() + "/" + path;
      result.add(new File(res));
    }

    final LocalFileSystem fs = LocalFileSystem.getInstance();
    // Refreshes the IDE's view of the local file system so newly downloaded files are visible
    // through it.
    fs.refreshIoFiles(result);

    return result;
  }

  /**
   * Order matters here: session hit, then mapper-translatable path, then claim. Only the caller
   * whose putIfAbsent returns null, and only when nothing is on disk yet, performs the download. A
   * file left on disk by an earlier session is claimed without being fetched again.
   */
  private void resolveAndCache(@NotNull String remotePath, @NotNull ProgressIndicator progressIndicator) {
    String local = myDownloadCache.get(remotePath);

    if (local != null) return; // already downloaded during the current session

    if (myPathMapper.canReplaceRemote(remotePath)) return;

    String localPath = myCacheDirectory.getPath() + "/" + remotePath;

    local = myDownloadCache.putIfAbsent(remotePath, localPath);

    if (local == null && FileUtil.exists(localPath) == false) {
      boolean syncedSuccessfully = syncToLocal(remotePath, localPath, progressIndicator);
      if (syncedSuccessfully == false) {
        myDownloadCache.remove(remotePath);
      }
    }
  }

  /**
   * Reports success as whether the local file exists after syncing. An IOException is logged as an
   * error and turned into false, so the batch carries on with the next path.
   */
  private boolean syncToLocal(@NotNull String remotePath,
                              @NotNull String localPath,
                              @NotNull ProgressIndicator progressIndicator) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: resolve and cache: " + remotePath + " -> " + localPath);
    }

    try {
      final File file = syncToLocal(getPath(remotePath), remotePath, localPath, true, progressIndicator);
      return file.exists();
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.error(e);
    }

    return false;
  }

  @NotNull
  private File syncToLocal(@NotNull Path remoteFile,
                           @NotNull String remotePath,
                           @NotNull String localPath) throws IOException {
    // Uses the progress indicator of the calling thread, or an empty one when the thread has none.
    ProgressIndicator progressIndicator = getProgressIndicator();
    return syncToLocal(remoteFile, remotePath, localPath, true, progressIndicator);
  }

  @NotNull
  private File syncToLocal(@NotNull Path remoteFile,
                           @NotNull String remotePath,
                           @NotNull String localPath,
                           boolean transformSymLinks,
                           @NotNull ProgressIndicator progressIndicator) throws IOException {
    // Chooses between three cases: directories go to the directory strategies, symlinks are
    // resolved once, and anything else is downloaded as a single file.
    BasicFileAttributes fileAttributes = PathKt.basicAttributesIfExists(remoteFile);
    if (PathKt.isDirectory(fileAttributes)) {
      return syncDirToLocal(myId, myProject, remotePath, localPath, progressIndicator);
    }

    // Symlinks are followed only once: the recursive call passes false, so a link to a link is
    // downloaded as the link itself rather than looping. The original local path is kept so the
    // file lands at the location the caller expects.
    if (transformSymLinks && PathKt.isSymbolicLink(fileAttributes)) {
      String newRemotePath = RemoteHostUtil.resolveSymlink(this, remotePath);
      return syncToLocal(getPath(newRemotePath), newRemotePath, localPath, false, progressIndicator);
    }
    return syncToLocal(myId, myProject, remotePath, localPath, progressIndicator);
  }

  @NotNull
  private File syncDirToLocal(final String id,
                              final Project project,
                              @NotNull final String remotePath,
                              @NotNull final String localPath,
                              @NotNull final ProgressIndicator progressIndicator) throws IOException {
    // Strategy order is rsync when it can run and its registry key is on, then tar when the remote
    // has tar and its key is on, else a plain download of the path.
    if (RSyncUtil.canUseRSync() && Registry.is("clion.remote.use.rsync")) {
      return CidrRSyncUtil.rsyncDirToLocal(myCredentials, remotePath, localPath, progressIndicator);
    }

    if (isTarAvailable() && Registry.is("clion.remote.compress.tar")) {
      return tarDirAndSyncToLocal(id, project, remotePath, localPath, progressIndicator);
    }

    return syncToLocal(id, project, remotePath, localPath, progressIndicator);
  }

  private boolean isTarAvailable() {
    // Probes the remote machine over SSH only on the first call; later calls reuse the stored
    // Boolean.
    if (myIsTarAvailable == null)
      myIsTarAvailable = RemoteUtil.isTarInstalled(myCredentials);

    return myIsTarAvailable;
  }

  @NotNull
  private File tarDirAndSyncToLocal(final String id,
                                    final Project project,
                                    @NotNull final String remoteDirPath,
                                    @NotNull final String localDirPath,
                                    @NotNull final ProgressIndicator indicator) throws IOException {
    // Checks for cancellation before any remote work, so a cancelled batch creates no archive.
    indicator.checkCanceled();

    final File localDir = new File(localDirPath);
    String remoteArchivePath = null;
    File localArchive = null;

    try {
      // The local temp file only supplies a path; the download below writes the archive to that
      // path, and the returned File replaces the variable.
      localArchive = FileUtil.createTempFile("clion_remote_archive", ".tar.gz", false);
      final String localArchivePath = localArchive.getPath();
      // Packs the remote directory into an archive on the remote side. The flag from
      // RemoteUtil.isTextFilesSyncEnabled is passed through to TarUtil.tar.
      remoteArchivePath = TarUtil.tar(this, remoteDirPath, indicator, RemoteUtil.isTextFilesSyncEnabled());
      localArchive = syncToLocal(id, project, remoteArchivePath, localArchivePath, indicator);
      TarUtil.decompress(localArchive, localDir, indicator);
    }
    finally {
      // Both archives are removed even when the download, decompression or cancellation throws.
      // Each is deleted only if it got as far as being created.
      if (localArchive != null) FileUtil.delete(localArchive);
      if (remoteArchivePath != null) PathKt.delete(getPath(remoteArchivePath), false);
    }

    return localDir;
  }

  @NotNull
  private static File syncToLocal(final String id,
                                  final Project project,
                                  @NotNull final String remotePath,
                                  @NotNull final String localPath,
                                  @NotNull final ProgressIndicator progressIndicator) throws IOException {
    // Throws if the operation was cancelled, before any transfer starts.
    progressIndicator.checkCanceled();

    final File result = new File(localPath);

    try {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: download: " + remotePath + " -> " + localPath);
      }
      RemoteDeploymentHelper.download(id, project, remotePath, localPath, progressIndicator);
      // A missing result is only warned about and the File is still returned, so callers that need
      // certainty check exists() themselves.
      if (result.exists() == false) {
        RemoteHostUtil.LOG.warn("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")");
      }
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.error("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")", e);
      // The error is logged here and then rethrown, so callers see the failure as well as the log
      // entry.
      throw e;
    }

    return result;
  }

  @NotNull
  public File getCacheDirectory() {
    return myCacheDirectory;
  }

  public void installDependencies() {
    installPrettyPrinters();
  }

  private void installPrettyPrinters() {
    // Remote location for the bundled GDB pretty printers: the host's temp directory, then the
    // host id, ".clion.resources" and "pretty_printers/gdb".
    final Path cachePath = getTempDirectory().resolve(getHostId()).resolve(".clion.resources");
    final PathMappingSettings.PathMapping pathMapping = new PathMappingSettings.PathMapping(
      CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().getAbsolutePath(),
      cachePath.resolve("pretty_printers/gdb").toString()
    );

    final String localPrintersPath = pathMapping.getLocalRoot();
    final String remotePrintersPath = pathMapping.getRemoteRoot();

    try {
      // Uploads only when the remote copy is missing and a project is available for the deployment
      // call. When the existence check succeeds, the mapping is added even if nothing was
      // uploaded.
      if (!RemoteUtil.fileExists(myCredentials, remotePrintersPath) && myProject != null) {
        RemoteDeploymentHelper.upload(getHostId(), myProject, localPrintersPath, remotePrintersPath, getProgressIndicator());
      }
      addPathMapping(myPathMapper, pathMapping);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to check if file exists: " + remotePrintersPath, e);
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Uploading of `" + localPrintersPath + "` was failed", e);
    }
  }

  private static void addPathMapping(@NotNull PathMapper pathMapper, @NotNull PathMappingSettings.PathMapping pathMapping) {
    // Unwraps one PathMapperWrapper layer so the mapping reaches the underlying settings object.
    if (pathMapper instanceof PathMapperWrapper) {
      pathMapper = ((PathMapperWrapper) pathMapper).getOriginal();
    }

    if (pathMapper instanceof PathMappingSettings) {
      final PathMappingSettings mapper = (PathMappingSettings) pathMapper;
      // A copy of the current mappings gets the new entry and is set back as a whole list. Mappers
      // that are not PathMappingSettings are left unchanged.
      final List<PathMappingSettings.PathMapping> original = mapper.getPathMappings();
      final List<PathMappingSettings.PathMapping> pathMappings = new ArrayList<>(original);
      pathMappings.add(pathMapping);
      mapper.setPathMappings(pathMappings);
    }
  }

  @NotNull
  private static ProgressIndicator getProgressIndicator() {
    // The thread's current indicator may be null outside a progress task. An
    // EmptyProgressIndicator is substituted so every NotNull indicator parameter downstream
    // receives an object.
    ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
    if (progressIndicator == null) {
      progressIndicator = new EmptyProgressIndicator();
    }
    return progressIndicator;
  }
}
