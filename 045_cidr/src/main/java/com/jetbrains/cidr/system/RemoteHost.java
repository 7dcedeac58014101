/*
 * RemoteHost stands for a machine reached over SSH. It builds remote process builders, maps local
 * path strings to remote ones through a PathMapper, and exposes the remote file system as java.nio
 * Paths backed by an SSH file system provider. Remote files and directories are copied into local
 * storage through a chain of syncToLocal overloads, which pick rsync, a tar archive or a plain
 * per-path download. RemoteFSCache keeps canonical paths and downloaded files, and calls back into
 * this host through the inner RemoteDownloader. The temp directory and tar availability are
 * computed on first use and then kept for the object's lifetime.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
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
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.PathKt;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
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
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class RemoteHost implements MappedHost, HostMachine {
  /**
   * Either the hostId given to the constructor or, when that is null, the credentials string built
   * from the credentials.
   */
  @NotNull private final String myId;
  /**
   * Null only through the test-only constructor; every download path asserts it is set.
   */
  @Nullable private final SshConfig mySshConfig;
  @NotNull private final OSType myOSType;
  @NotNull private final RemoteCredentials myCredentials;
  @NotNull private final PathMapper myPathMapper;
  @NotNull private final FileSystem myFS;
  @NotNull private final RemoteFSCache myRemoteFSCache;
  @Nullable private final Project myProject;

  /**
   * Null until the first getTempDirectory call, then fixed for this object.
   */
  private Path myTempDirectory = null;
  /**
   * Null means tar has not been probed yet; after the first probe both true and false are kept.
   */
  private Boolean myIsTarAvailable = null;

  public RemoteHost(@Nullable String hostId, @NotNull SshConfig sshConfig, @NotNull OSType osType, @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    // Credentials are derived from the SSH config, so the host and its file system use the same
    // login data as the config.
    this(hostId, sshConfig, getCredentials(sshConfig), osType, pathMapper, project);
  }

  @TestOnly
  public RemoteHost(@Nullable String hostId, @NotNull RemoteCredentials credentials, @NotNull OSType osType, @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    this(hostId, null, credentials, osType, pathMapper, project);
  }

  @NotNull
  RemoteCredentials getCredentials() {
    return myCredentials;
  }

  @NotNull
  private static RemoteCredentials getCredentials(final @NotNull SshConfig sshConfig) {
    // Prefers the current UI data registered under the config's id; if none exists, the config
    // itself is wrapped in a new SshUiData, which then serves as the credentials.
    final SshUiData sshUiData = SshConfigManager.getInstance(null).findCurrentDataById(sshConfig.getId());
    return sshUiData != null
           ? sshUiData.copyToCredentials()
           : new SshUiData(sshConfig);
  }

  private RemoteHost(@Nullable String id, @Nullable SshConfig sshConfig, @NotNull RemoteCredentials credentials, @NotNull OSType osType, @NotNull PathMapper pathMapper, @Nullable Project project) {
    // Fallback id: with a null id the host is identified by its credentials string.
    myId = id != null ? id : RemoteCredentialsHolder.getCredentialsString(credentials);

    myOSType = osType;
    mySshConfig = sshConfig;
    myCredentials = credentials;
    myPathMapper = pathMapper;

    try {
      final URI uri = new URI("ssh:///");
      FileSystemProvider provider = new UnixSshFileSysProvider(credentials);
      myFS = provider.newFileSystem(uri, Collections.emptyMap());
    }
    catch (URISyntaxException | IOException e) {
      throw new IllegalArgumentException(e);
    }

    // Colons are replaced so the host works as a directory name; for example host "a:b" on port 22
    // gives "a-b_22". With a null id the second level repeats that name, giving
    // "<system>/.remote/a-b_22/a-b_22".
    final String hostName = credentials.getHost().replace(":", "-") + "_" + credentials.getPort();
    final String hostId = id != null ? id : hostName;
    final File cache = Paths.get(PathManager.getSystemPath(),
                                 ".remote",
                                 hostName,
                                 hostId).toFile();
    // The cache gets a RemoteDownloader so that cache misses come back to syncToLocal on this
    // host.
    myRemoteFSCache = new RemoteFSCache(cache, pathMapper, new RemoteDownloader(), this);
    myProject = project;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public boolean hasRemoteFS() {
    return true;
  }

  @NotNull
  @Override
  public OSType getOSType() {
    return myOSType;
  }

  @NotNull
  @Override
  public CidrProcessBuilder createProcessBuilder() {
    return RemoteUtil.createRemoteProcess(myCredentials, myPathMapper);
  }

  /**
   * Stops the local handler first, then sends a remote "pkill -9 -f" that uses the full command
   * line as its match pattern; a failed kill is only logged.
   */
  public void destroyProcess(@NotNull BaseProcessHandler handler) {
    handler.destroyProcess();

    // also kill the process on the remote side by its command line
    String commandLine = handler.getCommandLine();
    GeneralCommandLine killCommand = new GeneralCommandLine("pkill", "-9", "-f", commandLine);
    try {
      runProcess(killCommand, 0);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot destroy remote process: " + commandLine, e);
    }

  }

  @Override
  public void killProcessTree(@NotNull BaseProcessHandler handler) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: kill process tree: " + handler.getCommandLine());
    }

    RemoteUtil.killProcessTree(handler);
  }

  @NotNull
  public List<ProcessInfo> getProcessList() throws ExecutionException {
    return new SshAttachHost(myCredentials).getProcessList();
  }

  public int sendSignal(int pid, @NotNull String signalName) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: send signal: " + signalName + " to pid: " + pid);
    }
    return SystemUtil.sendUnixSignal(this, pid, signalName);
  }

  @NotNull
  @Override
  public Path getPath(@NotNull String first, String... more) {
    // Each segment is mapped on its own before being joined on the remote file system, so local
    // prefixes in any segment are translated.
    String[] remoteMore = new String[more.length];
    for (int i = 0; i < more.length; i++) {
      remoteMore[i] = myPathMapper.convertToRemote(more[i]);
    }
    final Path path = myFS.getPath(myPathMapper.convertToRemote(first), remoteMore);
    return path;
  }

  @Override
  @NotNull
  public String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
    // Canonicalization and symlink resolution are both delegated to the remote cache.
    String result = myRemoteFSCache.toCanonicalPathAndResolveSymlink(filePath);
    return result;
  }

  public @NotNull String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean resolveSymlink) {
    String[] result = myRemoteFSCache.toCanonicalPathAndResolveSymlink(paths);
    return result;
  }

  @NotNull
  @Override
  public PathMapper getPathMapper() {
    return myPathMapper;
  }

  @Override
  @NotNull
  public Path getTempDirectory() {
    // Asks the remote side for a temp file name and keeps its parent directory; if that fails for
    // any reason, it falls back to "/tmp/", which still goes through the path mapper.
    if (myTempDirectory == null) {
      try {
        final String tempFileName = RemoteUtil.generateTempFileName(this);
        myTempDirectory = getPath(tempFileName).getParent();
      }
      catch (Exception e) {
        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);
        myTempDirectory = getPath("/tmp/");
      }
    }
    return myTempDirectory;
  }

  @Override
  public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // Files.createTempDirectory takes only a prefix, so the suffix is folded into it; for example
    // "build" and "_x" give "build_x" plus a random part, and a null suffix adds nothing.
    prefix += StringUtil.notNullize(suffix);
    // The directory is created under the remote temp path, so the SSH provider performs the
    // creation.
    final Path path = Files.createTempDirectory(getTempDirectory(), prefix);
    return path;
  }

  @NotNull
  public NamedPipe openNamedPipe() throws ExecutionException {
    return RemoteUtil.openPipe(this);
  }

  @NotNull
  @Override
  public String getHostId() {
    return myId;
  }

  @Override
  public @NotNull File resolvePath(final @NotNull Path remoteFile) throws IOException {
    final String remotePath = remoteFile.toString();
    // The local destination is derived by mapping the remote path back through the mapper.
    final String localPath = myPathMapper.convertToLocal(remotePath);

    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @Override
  public @NotNull File resolvePath(final @NotNull File localFile) throws IOException {
    final String localPath = localFile.getPath();
    // The reverse direction: the local path is mapped to remote, and the remote Path is read for
    // its attributes.
    final String remotePath = myPathMapper.convertToRemote(localPath);
    final Path remoteFile = getPath(remotePath);
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @Override
  public @NotNull List<String> resolveAndCache(@NotNull List<String> remotePaths) {
    // Runs under the calling thread's progress indicator, or an empty one when there is none.
    List<String> list = myRemoteFSCache.resolveAndCache(remotePaths, getProgressIndicator());
    return list;
  }

  @Override
  public void invalidateCache() {
    myRemoteFSCache.invalidateCache();
  }

  @Override
  @NotNull
  public Map<String, String> readEnvironmentFile(@NotNull String file) throws IOException, ExecutionException {
    // The file is read on the remote machine, so a local path must be mapped first.
    String convertedPath = getPathMapper().convertToRemote(file);
    Map<String, String> map = CidrToolsUtil.readLinuxEnvironmentFromFile(convertedPath, this);
    return map;
  }

  @Override
  @NotNull
  public List<Path> findFilesWithExtension(@NotNull Path rootPath, Boolean recursive, String... extensions) throws IOException, ExecutionException {
    // The existence check goes through the SSH file system; a missing root returns an empty list
    // instead of failing.
    if (!Files.exists(rootPath)) {
      List<Path> list = Collections.emptyList();
      return list;
    }

    // recursive is a Boolean and is unboxed here, so it must not be null. Only recursive searches
    // run a remote find; non-recursive ones hand the remote Path to LocalHost.
    List<Path> list = recursive ? findFilesWithExtension(rootPath.toString(), extensions)
                                : LocalHost.INSTANCE.findFilesWithExtension(rootPath, false, extensions);
    return list;
  }

  @RequiresBackgroundThread
  public void waitForFilesSync(@NotNull ProgressIndicator pi) {
    Application application = ApplicationManager.getApplication();
    // Blocking wait, so it must run off the dispatch thread.
    application.assertIsNonDispatchThread();

    RemoteDeployment remoteDeployment = application.getService(RemoteDeployment.class);
    // Without a deployment service or a project there is nothing to wait for, and the method
    // returns at once.
    if (remoteDeployment == null || myProject == null) return;

    // The wait limit comes from the registry, with 3000 as its default.
    int maxSyncWaitingTime = Registry.intValue("clion.remote.sync.timeout", 3000);
    boolean isSynced = remoteDeployment.waitForFilesSync(myProject, getHostId(), maxSyncWaitingTime, pi);

    // An unfinished sync is only logged; callers continue either way.
    if (!isSynced) {
      String message = pi.isCanceled() ? "Sync cancelled" : "Maximum sync timout exceeded";
      RemoteHostUtil.LOG.warn(message);
    }
  }

  /**
   * Builds "find dir -type f -name *.h -or -type f -name *.cpp" for extensions ".h" and ".cpp".
   * The pattern reaches find literally because no shell is involved. With no extensions, find
   * lists everything under dir.
   */
  private List<Path> findFilesWithExtension(@NotNull String workingDir, @NotNull String... extensions) throws ExecutionException {
    GeneralCommandLine cmd = new GeneralCommandLine("find", workingDir);
    boolean isFirst = true;

    for (final String extension : extensions) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        cmd.addParameter("-or");
      }
      cmd.addParameter("-type");
      cmd.addParameter("f");
      cmd.addParameter("-name");
      cmd.addParameter("*" + extension);
    }
    cmd.setWorkDirectory(workingDir);

    // Allows 60000 for the remote find; any non-success result becomes an ExecutionException.
    final ProcessOutput result = runProcess(cmd, 60000);
    if (!CidrToolsUtil.checkSuccess(cmd, result, RemoteHostUtil.LOG)) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.find.files.with.extensions"));
    }

    // Each output line becomes a remote Path; mapNotNull drops null results.
    return ContainerUtil.mapNotNull(result.getStdoutLines(), path -> this.getPath(path));
  }

  private @NotNull File syncToLocal(final @NotNull Path remoteFile, final @NotNull String remotePath, final @NotNull String localPath)
    throws IOException {

    ProgressIndicator pi = getProgressIndicator();

    try {
      return syncToLocal(remoteFile, remotePath, localPath, true, pi);
    }
    catch (IOException e) {
      final String message = StringUtil.notNullize(e.getMessage());
      RemoteHostUtil.LOG.warn("Cannot sync path '" + remotePath + "': " + message, e);
      throw e;
    }
  }

  private @NotNull File syncToLocal(final @NotNull Path remoteFile,
                                    final @NotNull String remotePath,
                                    final @NotNull String localPath,
                                    final boolean resolveSymlink,
                                    final @NotNull ProgressIndicator pi) throws IOException {

    // Attributes are read once and used for both the directory check and the symlink check.
    final BasicFileAttributes attributes = PathKt.basicAttributesIfExists(remoteFile);

    if (PathKt.isDirectory(attributes)) {
      return syncDirToLocal(myId, myProject, remotePath, localPath, pi);
    }

    // The link is resolved once and the target's attributes are checked with resolveSymlink false,
    // so chains are not followed further. The original remotePath is still the download source, so
    // a link to a directory is synced as a directory.
    if (resolveSymlink && PathKt.isSymbolicLink(attributes)) {
      final String symlinkPath = RemoteHostUtil.resolveSymlink(this, remotePath);
      return syncToLocal(getPath(symlinkPath), remotePath, localPath, false, pi);
    }

    return syncToLocal(myId, myProject, remotePath, localPath, pi);
  }

  private @NotNull File syncDirToLocal(String id, Project project, final @NotNull String remotePath, final @NotNull String localPath, @NotNull final ProgressIndicator pi)
      throws IOException {

    // Preference order: rsync when usable and enabled in the registry, then a tar archive when tar
    // exists and compression is enabled, otherwise a plain download of the path.
    if (RSyncUtil.canUseRSync() && Registry.is("clion.remote.use.rsync")) {
      final File result = CidrRSyncUtil.rsyncDirToLocal(myCredentials, remotePath, localPath, pi);
      return result;
    }

    if (isTarAvailable() && Registry.is("clion.remote.compress.tar")) {
      return tarDirAndSyncToLocal(id, project, remotePath, localPath, pi);
    }

    return syncToLocal(id, project, remotePath, localPath, pi);
  }

  private boolean isTarAvailable() {
    if (myIsTarAvailable == null) {
      // Costs a remote check only once per host object.
      myIsTarAvailable = RemoteUtil.isTarInstalled(myCredentials);
    }
    return myIsTarAvailable;
  }

  private @NotNull File tarDirAndSyncToLocal(String hostId, Project project, final @NotNull String remotePath, final @NotNull String localPath, @NotNull final ProgressIndicator pi)
      throws IOException {

    pi.checkCanceled();

    // The directory at localPath is both where the archive is extracted and the returned result.
    final File targetDir = new File(localPath);

    File archive = null;
    String remoteArchive = null;

    try {
      archive = FileUtil.createTempFile("clion_remote_archive", ".tar.gz", false);
      final String localArchive = archive.getPath();
      final boolean textFilesSyncEnabled = RemoteUtil.isTextFilesSyncEnabled();

      // Packs the remote directory into an archive on the remote side and returns the archive's
      // remote path.
      remoteArchive = TarUtil.tar(this, remotePath, pi, textFilesSyncEnabled);

      // The returned File replaces the temp file so that the finally block deletes the downloaded
      // copy.
      archive = syncToLocal(hostId, project, remoteArchive, localArchive, pi);

      TarUtil.decompress(archive, targetDir, pi);
    }
    finally {
      // Both archives are deleted even when tar, the download or decompression throws or is
      // cancelled; a null means that step was never reached.
      if (archive != null) {
        FileUtil.delete(archive);
      }
      if (remoteArchive != null) {
        PathKt.delete(getPath(remoteArchive), false);
      }
    }

    return targetDir;
  }

  private @NotNull File syncToLocal(String hostId, Project project, final @NotNull String remotePath, final @NotNull String localPath, @NotNull final ProgressIndicator pi)
    throws IOException {
    // Cancellation is checked before each download, so long batches stop between files.
    pi.checkCanceled();

    final File result = new File(localPath);

    try {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: download: " + remotePath + " -> "+ localPath);
      }

      // Downloads need the SSH config.
      assert mySshConfig != null;
      RemoteDeploymentHelper.download(hostId, mySshConfig, project, remotePath, localPath, pi);
      // A download that leaves no local file is only warned about; the File is still returned, and
      // callers such as RemoteDownloader check exists() themselves.
      if (!result.exists()) {
        RemoteHostUtil.LOG.warn("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")");
      }
    }
    catch (IOException e) {
      // IOExceptions are logged at error level and rethrown to the caller.
      RemoteHostUtil.LOG.error("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")", e);
      throw e;
    }

    return result;
  }

  @NotNull
  public File getCacheDirectory() {
    final File result = myRemoteFSCache.getCacheDirectory();
    return result;
  }

  public void installDependencies() {
    installPrettyPrinters();
  }

  private void installPrettyPrinters() {
    // Bundled GDB pretty printers go under "<temp>/<hostId>/.clion.resources/pretty_printers/gdb"
    // on the remote machine.
    Path remoteCache = getTempDirectory().resolve(getHostId()).resolve(".clion.resources");

    PathMappingSettings.PathMapping mapping = new PathMapping(CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().getAbsolutePath(),
                                                              remoteCache.resolve("pretty_printers/gdb").toString());

    String localPath = mapping.getLocalRoot();
    String remotePath = mapping.getRemoteRoot();

    try {
      // Uploads only when the remote copy is missing and a project exists. The mapping is added
      // after a successful check whether or not an upload happened; if the existence check throws,
      // no mapping is added.
      if (!RemoteUtil.fileExists(myCredentials, remotePath) && myProject != null) {
        RemoteDeploymentHelper.upload(getHostId(), myProject, localPath, remotePath, getProgressIndicator());
      }

      addPathMapping(myPathMapper, mapping);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to check if file exists: " + remotePath, e);
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Uploading of `" + localPath + "` was failed", e);
    }
  }

  /**
   * A PathMapperWrapper is unwrapped one level. Only PathMappingSettings can be extended; any
   * other mapper is left unchanged.
   */
  private static void addPathMapping(@NotNull PathMapper pathMapper, @NotNull PathMappingSettings.PathMapping pathMapping) {
    if (pathMapper instanceof PathMapperWrapper) {
      pathMapper = ((PathMapperWrapper)pathMapper).getOriginal();
    }

    if (pathMapper instanceof PathMappingSettings) {
      PathMappingSettings mapper = (PathMappingSettings)pathMapper;
      final List<PathMapping> originalMapping = mapper.getPathMappings();
      // The new mapping is appended to a copy of the current list with no duplicate check, so
      // every call adds one more entry.
      final ArrayList<PathMapping> newMapping = new ArrayList<>(originalMapping);
      newMapping.add(pathMapping);

      mapper.setPathMappings(newMapping);
    }
  }

  /**
   * Bridges RemoteFSCache to this host's syncToLocal, following symlinks. It reports true only if
   * the local file exists afterwards; an IOException is logged and reported as false.
   */
  private class RemoteDownloader implements Downloader {
    @Override
    public boolean download(@NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator pi) {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: resolve and cache: " + remotePath + " -> " + localPath);
      }

      try {
        final File result = syncToLocal(getPath(remotePath), remotePath, localPath, true, pi);
        return result.exists();
      }
      catch (IOException e) {
        RemoteHostUtil.LOG.error("Download failed: " + remotePath, e);
      }
      return false;
    }
  }

  @NotNull
  private static ProgressIndicator getProgressIndicator() {
    // Callers always receive an indicator, since an EmptyProgressIndicator replaces a missing one.
    ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    if (pi == null) {
      pi = new EmptyProgressIndicator();
    }
    return pi;
  }
}
