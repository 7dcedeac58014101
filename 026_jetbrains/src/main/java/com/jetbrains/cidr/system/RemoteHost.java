/*
 * Presents a machine reached over SSH as a host: an NIO file system opened from the credentials
 * gives remote paths, a PathMapper turns local paths into remote ones and back, and processes and
 * signals go to the remote side. Remote files that no mapping covers are copied into a per-host
 * cache folder under the IDE system path. Directories are copied with rsync, a tar archive or a
 * plain download, and a symlink is followed once. Two caches persist across calls: mySymlinkCache
 * for canonical paths, always accessed while holding its own lock, and myDownloadCache for paths
 * already fetched, which invalidateCache empties.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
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
import com.intellij.util.containers.ContainerUtil;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class RemoteHost implements MappedHost, HostMachine {

  /**
   * Either the caller's host id or a string built from the credentials; passed as the host id to
   * every download and upload.
   */
  private final @NotNull String myId;
  /**
   * Null only when the test constructor is used; the plain download path asserts it is set.
   */
  private final @Nullable SshConfig mySshConfig;
  private final @NotNull OSType myOSType;
  private final @NotNull RemoteCredentials myCredentials;
  private final @NotNull PathMapper myPathMapper;
  /**
   * Opened once in the constructor; every Path from getPath belongs to it, so Files calls on those
   * paths act on the remote machine.
   */
  private final @NotNull FileSystem myFS;
  /**
   * Laid out as <system path>/.remote/<host>_<port>/<id>; unmapped remote files are stored here
   * with their full remote path appended.
   */
  private final @NotNull File myCacheDirectory;
  /**
   * Remote path to local cache path for files fetched or being fetched; an entry is removed again
   * when its download fails, so a later call retries.
   */
  private final @NotNull ConcurrentMap<@NotNull String, @NotNull String> myDownloadCache = new ConcurrentHashMap<>();
  private final @Nullable Project myProject;
  /**
   * SLRUMap is not thread-safe by itself, so every get and put happens inside synchronized
   * (mySymlinkCache); keys are the caller's strings before mapping.
   */
  private final @NotNull SLRUMap<@NotNull String, @NotNull String> mySymlinkCache = new SLRUMap<>(10_000, 10_000);

  /**
   * Set on the first getTempDirectory call and kept afterwards.
   */
  private Path myTempDirectory = null;
  /**
   * Null until isTarAvailable first asks the remote host; then holds the answer, true or false.
   */
  private Boolean myIsTarAvailable = null;

  public RemoteHost(@Nullable String hostId,
                    @NotNull SshConfig sshConfig,
                    @NotNull OSType osType,
                    @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    this(hostId, sshConfig, getCredentials(sshConfig), osType, pathMapper, project);
  }

  @TestOnly
  public RemoteHost(@Nullable String hostId,
                    @NotNull RemoteCredentials credentials,
                    @NotNull OSType osType,
                    @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    this(hostId, null, credentials, osType, pathMapper, project);
  }

  @NotNull
  RemoteCredentials getCredentials() {
    return myCredentials;
  }

  private static @NotNull RemoteCredentials getCredentials(@NotNull SshConfig sshConfig) {
    // Prefers the currently stored UI data for this config's id, copied into credentials; when
    // none is stored, the config itself is wrapped in a new SshUiData.
    SshUiData data = SshConfigManager.getInstance(null).findCurrentDataById(sshConfig.getId());
    return data == null ? new SshUiData(sshConfig) : data.copyToCredentials();
  }

  private RemoteHost(@Nullable String hostId,
                     @Nullable SshConfig sshConfig,
                     @NotNull RemoteCredentials credentials,
                     @NotNull OSType osType,
                     @NotNull PathMapper pathMapper,
                     @Nullable Project project) {
    myId = hostId != null ? hostId : RemoteCredentialsHolder.getCredentialsString(credentials);
    myOSType = osType;
    mySshConfig = sshConfig;
    myCredentials = credentials;
    myPathMapper = pathMapper;
    try {
      // The URI is a bare scheme only; the provider is built from the credentials.
      URI stub = new URI("ssh:///");
      myFS = new UnixSshFileSysProvider(credentials).newFileSystem(stub, Collections.emptyMap());
    }
    catch (URISyntaxException | IOException ex) {
      // Failing to open the file system becomes an unchecked exception, so the constructors
      // declare no checked exceptions.
      throw new IllegalArgumentException(ex);
    }
    // Colons are replaced so the name is usable as a folder name; host "fe80::1" on port 22 gives
    // "fe80--1_22", and without a hostId the cache folder becomes .remote/fe80--1_22/fe80--1_22.
    String hostName = credentials.getHost().replace(":", "-") + "_" + credentials.getPort();
    String presentableId = hostId != null ? hostId : hostName;
    myCacheDirectory = Paths.get(PathManager.getSystemPath(), ".remote", hostName, presentableId).toFile();
    // Created up front so later downloads can write beneath it.
    FileUtil.createDirectory(myCacheDirectory);
    myProject = project;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  @Override
  public @NotNull OSType getOSType() {
    return myOSType;
  }

  @Override
  public @NotNull CidrProcessBuilder createProcessBuilder() {
    CidrProcessBuilder builder = RemoteUtil.createRemoteProcess(myCredentials, myPathMapper);
    return builder;
  }

  public void destroyProcess(@NotNull BaseProcessHandler handler) {
    // The handler is destroyed first; then pkill -9 -f sends SIGKILL to every process whose full
    // command line matches the handler's command line, read as a regular expression by pkill.
    // Failure is only logged.
    handler.destroyProcess();
    // pkill -f: pattern is normally only matched against the process name. When this option is set, the
    // complete process command line is used for matching.
    String command = handler.getCommandLine();
    GeneralCommandLine cmd = new GeneralCommandLine("pkill", "-9", "-f", command);
    try {
      runProcess(cmd, 0);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot destroy remote process: " + command, e);
    }
  }

  public void killProcessTree(@NotNull BaseProcessHandler handler) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteHost: kill process tree: " + handler.getCommandLine());
    RemoteUtil.killProcessTree(handler);
  }

  @NotNull
  public List<ProcessInfo> getProcessList() throws ExecutionException {
    // A new SshAttachHost is made per call from the same credentials.
    SshAttachHost attachHost = new SshAttachHost(myCredentials);
    List<ProcessInfo> processList = attachHost.getProcessList();
    return processList;
  }

  public int sendSignal(int pid, @NotNull String signalName) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteHost: send signal: " + signalName + " to pid: " + pid);
    // Passes this host so SystemUtil addresses the pid on the remote machine.
    return SystemUtil.sendUnixSignal(this, pid, signalName);
  }

  @Override
  public @NotNull Path getPath(String first, String... more) {
    // Each component is converted by the path mapper on its own before joining in the SSH file
    // system; with a mapping /home/me/proj to /srv/proj, getPath("/home/me/proj/a.c") yields
    // /srv/proj/a.c.
    String[] manyArgs = new String[more.length];
    for (int i = 0; i < more.length; i++) {
      manyArgs[i] = myPathMapper.convertToRemote(more[i]);
    }
    Path remotePath = myFS.getPath(myPathMapper.convertToRemote(first), manyArgs);
    return remotePath;
  }

  @Override
  public @NotNull String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
    String canonicalPath;
    // Only symlink-resolving calls read or fill the cache; the lock is released during the remote
    // lookup, so two threads may resolve the same path and both store it.
    synchronized (mySymlinkCache) {
      canonicalPath = resolveSymlink ? mySymlinkCache.get(filePath) : null;
      if (canonicalPath != null) {
        return canonicalPath;
      }
    }

    // normalize removes "." and ".." by text only; only the final path is tested as a symbolic
    // link and resolved remotely.
    Path remoteFile = getPath(filePath).normalize();
    if (resolveSymlink && Files.isSymbolicLink(remoteFile)) {
      canonicalPath = RemoteHostUtil.resolveSymlink(this, remoteFile.toString());
    }
    else {
      canonicalPath = remoteFile.toString();
    }

    synchronized (mySymlinkCache) {
      if (resolveSymlink) mySymlinkCache.put(filePath, canonicalPath);
    }
    return canonicalPath;
  }

  @Override
  public @NotNull String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean resolveSymlink) {
    // Batch form: cached results are copied under one lock, misses are gathered with their
    // positions and sent to the remote side in a single call, and every result is then cached.
    final String[] canonicalPaths = new String[paths.size()];
    // Insertion order makes entrySet follow the same order as values(), so j indexes the returned
    // array; for paths [a, b, c] with b cached, the map is {0:a, 2:c} and results r[0], r[1] go to
    // positions 0 and 2.
    final LinkedHashMap<Integer, String> nonResolvedPaths = new LinkedHashMap<>();
    synchronized (mySymlinkCache) {
      for (int i = 0; i < paths.size(); i++) {
        String path = paths.get(i);
        String cachedPath = mySymlinkCache.get(path);
        if (cachedPath != null) {
          canonicalPaths[i] = cachedPath;
          continue;
        }

        nonResolvedPaths.put(i, path);
      }
    }

    // Every path was cached, so no remote call is made.
    if (nonResolvedPaths.isEmpty()) {
      return canonicalPaths;
    }

    String[] paths2resolve = RemoteHostUtil.resolveSymlink(this, nonResolvedPaths.values());
    int j = 0;
    Set<Map.Entry<Integer, String>> entries = nonResolvedPaths.entrySet();
    assert paths2resolve.length == entries.size();
    for (Map.Entry<Integer, String> nonResolvedPath : entries) {
      int pos = nonResolvedPath.getKey();
      String path = nonResolvedPath.getValue();
      String cp = paths2resolve[j];

      canonicalPaths[pos] = cp;
      synchronized (mySymlinkCache) {
        mySymlinkCache.put(path, cp);
        j++;
      }
    }

    return canonicalPaths;
  }

  @Override
  public @NotNull PathMapper getPathMapper() {
    return myPathMapper;
  }

  @Override
  public @NotNull Path getTempDirectory() {
    if (myTempDirectory == null) {
      try {
        String tempFileName = RemoteUtil.generateTempFileName(this);
        // The remote temp folder is taken as the parent of a freshly generated temp file name.
        myTempDirectory = getPath(tempFileName).getParent();
      }
      catch (Exception e) {
        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);
        // On failure /tmp/ is stored too, so later calls do not try again.
        myTempDirectory = getPath("/tmp/");
      }
    }
    return myTempDirectory;
  }


  public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // Files.createTempDirectory takes only a prefix, so the suffix is appended to it; a null
    // suffix adds nothing. The folder is created on the remote machine.
    prefix += StringUtil.notNullize(suffix);
    Path tempDir = Files.createTempDirectory(getTempDirectory(), prefix);
    return tempDir;
  }

  public @NotNull NamedPipe openNamedPipe() throws ExecutionException {
    NamedPipe pipe = RemoteUtil.openPipe(this);
    return pipe;
  }

  @Override
  public @NotNull String getHostId() {
    return myId;
  }

  public @NotNull File resolvePath(@NotNull Path remoteFile) throws IOException {
    String remotePath = remoteFile.toString();
    // The remote file is downloaded to the location its mapping gives on the local side.
    String localPath = myPathMapper.convertToLocal(remotePath);

    return syncToLocal(remoteFile, remotePath, localPath);
  }

  public @NotNull File resolvePath(@NotNull File localFile) throws IOException {
    String localPath = localFile.getPath();
    // The local path is turned into its remote counterpart, and that remote file is downloaded
    // back to the same local path.
    String remotePath = myPathMapper.convertToRemote(localPath);
    Path remoteFile = getPath(remotePath);

    // Do not use localFile, resolve path instead
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @Override
  public @NotNull List<String> resolveAndCache(@NotNull List<String> remotePaths) {
    long start = System.currentTimeMillis();
    List<String> localPaths = optimiseAndResolveAndCache(remotePaths);
    if (RemoteHostUtil.LOG.isTraceEnabled()) {
      RemoteHostUtil.LOG.trace("RemoteHost: resolveAndCache took " + StringUtil.formatDuration(System.currentTimeMillis() - start));
    }
    return localPaths;
  }

  @Override
  public void invalidateCache() {
    // Deletion runs asynchronously; clearing the map makes later resolveAndCache calls download
    // again. The symlink cache is left intact.
    FileUtil.asyncDelete(myCacheDirectory);
    myDownloadCache.clear();
  }

  @Override
  public @NotNull Map<String, String> readEnvironmentFile(@NotNull String file) throws IOException, ExecutionException {
    // The file name is mapped to its remote path before CidrToolsUtil reads it through this host.
    String path = getPathMapper().convertToRemote(file);
    Map<String, String> env = CidrToolsUtil.readLinuxEnvironmentFromFile(path, this);
    return env;
  }

  @NotNull
  public List<Path> findFilesWithExtension(@NotNull Path rootPath,
                                           Boolean searchInSubDirectories,
                                           String... extensions)
    throws IOException, ExecutionException {
    // Files.exists on a remote Path checks the remote machine; a missing root gives an empty list.
    if (!Files.exists(rootPath)) {
      List<Path> list = Collections.emptyList();
      return list;
    }

    // A recursive search runs find on the host; otherwise the remote Path goes to LocalHost's
    // non-recursive search.
    List<Path> files = searchInSubDirectories
                       ? findFilesWithExtension(rootPath.toString(), extensions)
                       : LocalHost.INSTANCE.findFilesWithExtension(rootPath, false, extensions);

    return files;
  }

  private List<Path> findFilesWithExtension(@NotNull String workingDir, @NotNull String @NotNull ... extensions)
    throws ExecutionException {
    // With extensions ".h" and ".cpp" the arguments become: find dir -type f -name *.h -or -type f
    // -name *.cpp; with no extensions it is plain find dir, which lists directories as well.
    GeneralCommandLine commandLine = new GeneralCommandLine("find", workingDir);

    // find <dir> -type f -name '*ext1' -or -type f -name '*ext2' ...
    boolean isFirstElement = true;
    for (String extension : extensions) {
      if (isFirstElement) isFirstElement = false;
      else {
        commandLine.addParameter("-or");
      }
      commandLine.addParameter("-type");
      commandLine.addParameter("f");
      commandLine.addParameter("-name");
      commandLine.addParameter("*" + extension);
    }

    commandLine.setWorkDirectory(workingDir);

    // Timeout is 60 seconds; a failed run is logged by checkSuccess and gives an empty list. Each
    // output line goes through getPath, so it passes the path mapper once more.
    ProcessOutput processOutput = runProcess(commandLine, 60 * 1000);
    if (CidrToolsUtil.checkSuccess(commandLine, processOutput, RemoteHostUtil.LOG)) {
      List<Path> paths = ContainerUtil.mapNotNull(processOutput.getStdoutLines(),
                                                  path -> getPath(path));
      return paths;
    }
    return Collections.emptyList();
  }

  private @NotNull List<String> optimiseAndResolveAndCache(@NotNull List<String> remotePaths) {
    if (remotePaths.isEmpty()) {
      List<String> remotePaths2 = Collections.emptyList();
      return remotePaths2;
    }

    ProgressIndicator indicator = getProgressIndicator();

    // Only the list from SystemUtil.removeRedundant is downloaded, but a local path is then
    // computed for every input path, in input order.
    List<String> optimizedRemotePaths = SystemUtil.removeRedundant(remotePaths);
    for (String remoteFile : optimizedRemotePaths) {
      resolveAndCache(remoteFile, indicator);
    }

    List<String> localPaths = new ArrayList<>(remotePaths.size());
    for (String remoteFile : remotePaths) {
      String localPath;
      if (myPathMapper.canReplaceRemote(remoteFile)) {
        localPath = myPathMapper.convertToLocal(remoteFile);
      }
      else {
        // An unmapped path is appended to the cache folder; cache "/s/.remote/h_22/h_22" and
        // "/usr/include/stdio.h" give "/s/.remote/h_22/h_22//usr/include/stdio.h".
        localPath = myCacheDirectory.getPath() + "/" + remoteFile;
      }
      localPaths.add(localPath);
    }
    // The virtual file system is told about the new files except in unit test mode.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      LocalFileSystem.getInstance().refreshIoFiles(ContainerUtil.map(localPaths, path -> new File(path)));
    }

    return localPaths;
  }

  private void resolveAndCache(@NotNull String remotePath, @NotNull ProgressIndicator progressIndicator) {
    // An entry means the file was fetched or is being fetched by another thread.
    String localPath = myDownloadCache.get(remotePath);
    if (localPath != null) {
      return;
    }

    // A mapped path already has a local copy, so nothing is downloaded.
    if (myPathMapper.canReplaceRemote(remotePath)) {
      return;
    }

    localPath = myCacheDirectory.getPath() + "/" + remotePath;
    // putIfAbsent lets only the first thread download a path; a file already present from an
    // earlier run is kept in the map without downloading.
    String oldLocalPath = myDownloadCache.putIfAbsent(remotePath, localPath);
    if (oldLocalPath == null && !FileUtil.exists(localPath)) {
      boolean downloaded = syncToLocal(remotePath, localPath, progressIndicator);
      if (!downloaded) {
        myDownloadCache.remove(remotePath);
      }
    }
  }

  private boolean syncToLocal(@NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator progressIndicator) {

    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteHost: resolve and cache: " + remotePath + " -> " + localPath);
    try {
      File file = syncToLocal(getPath(remotePath), remotePath, localPath, true, progressIndicator);
      // Success means the local file exists after syncing; an IOException is logged as an error
      // and counts as failure.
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

    ProgressIndicator progressIndicator = getProgressIndicator();
    return syncToLocal(remoteFile, remotePath, localPath, true, progressIndicator);
  }

  @NotNull
  private File syncToLocal(@NotNull Path remoteFile,
                           @NotNull String remotePath,
                           @NotNull String localPath,
                           boolean resolveSymlink,
                           @NotNull ProgressIndicator progressIndicator) throws IOException {

    // Attributes are read once from the remote file and decide which copy method is used.
    BasicFileAttributes attrs = PathKt.basicAttributesIfExists(remoteFile);

    if (PathKt.isDirectory(attrs)) {
      return syncDirToLocal(myId, myProject, remotePath, localPath, progressIndicator);
    }
    else if (resolveSymlink && PathKt.isSymbolicLink(attrs)) {
      String targetPath = RemoteHostUtil.resolveSymlink(this, remotePath);
      return syncToLocal(getPath(targetPath), remotePath, localPath, false, progressIndicator);
    }
    else {
      return syncToLocal(myId, myProject, remotePath, localPath, progressIndicator);
    }
  }


  private @NotNull File syncDirToLocal(String hostId, Project project,
                                       @NotNull String remotePath,
                                       @NotNull String localPath,
                                       @NotNull ProgressIndicator progressIndicator) throws IOException {
    // Order of choice: rsync when usable and enabled in the registry, then tar when installed and
    // enabled, else a plain download.
    if (RSyncUtil.canUseRSync() && Registry.is("clion.remote.use.rsync")) {
      File file = CidrRSyncUtil.rsyncDirToLocal(myCredentials, remotePath, localPath, progressIndicator);
      return file;
    }
    else if (isTarAvailable() && Registry.is("clion.remote.compress.tar")) {
      return tarDirAndSyncToLocal(hostId, project, remotePath, localPath, progressIndicator);
    }
    else {
      return syncToLocal(hostId, project, remotePath, localPath, progressIndicator);
    }
  }

  private boolean isTarAvailable() {
    if (myIsTarAvailable == null) {
      // Asked once per host object; the answer, even false, is reused.
      myIsTarAvailable = RemoteUtil.isTarInstalled(myCredentials);
    }
    return myIsTarAvailable;
  }

  private @NotNull File tarDirAndSyncToLocal(String hostId, Project project,
                                             @NotNull String remotePath,
                                             @NotNull String localPath,
                                             @NotNull ProgressIndicator progressIndicator) throws IOException {
    progressIndicator.checkCanceled();
    File dir = new File(localPath);
    String remoteTarPath = null;
    String localTarPath = null;
    File localTarFile = null;
    try {
      // A local temp archive name is made first, TarUtil builds the remote archive, which is
      // downloaded and unpacked into localPath.
      localTarPath = FileUtil.createTempFile("clion_remote_archive", ".tar.gz", false).getPath();
      remoteTarPath = TarUtil.tar(this, remotePath, progressIndicator, RemoteUtil.isTextFilesSyncEnabled());
      localTarFile = syncToLocal(hostId, project, remoteTarPath, localTarPath, progressIndicator);
      TarUtil.decompress(localTarFile, dir, progressIndicator);
    }
    finally {
      // Cleanup runs on success, failure or cancellation; if the download never returned, the temp
      // path is deleted instead. The remote archive is one file, so deletion is not recursive.
      if (localTarFile != null) FileUtil.delete(localTarFile);
      else if (localTarPath != null) FileUtil.delete(new File(localTarPath));
      if (remoteTarPath != null) {
        PathKt.delete(getPath(remoteTarPath), false /*recursively*/);
      }
    }
    return dir;
  }

  @NotNull
  private File syncToLocal(String hostId, Project project,
                           @NotNull String remotePath,
                           @NotNull String localPath,
                           @NotNull ProgressIndicator progressIndicator) throws IOException {

    // Cancellation is checked before each download starts.
    progressIndicator.checkCanceled();

    File localFile = new File(localPath);
    try {
      if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("RemoteHost: download: " + remotePath + " -> " + localPath);
      // Downloading needs the SSH config, which only the test constructor leaves null.
      assert mySshConfig != null;
      RemoteDeploymentHelper.download(hostId, mySshConfig, project, remotePath, localPath, progressIndicator);
      // A missing file after download is only warned about; callers check existence themselves.
      if (!localFile.exists()) {
        RemoteHostUtil.LOG.warn("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")");
      }
    }
    catch (IOException e) {
      // Logged as an error and rethrown to the caller.
      RemoteHostUtil.LOG.error("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")", e);
      throw e;
    }

    return localFile;
  }

  public @NotNull File getCacheDirectory() {
    return myCacheDirectory;
  }

  public void installDependencies() {
    installPrettyPrinters();
  }

  private void installPrettyPrinters() {
    // Pretty printers are placed under <temp>/<hostId>/.clion.resources/pretty_printers/gdb on the
    // remote machine.
    Path remoteCache = getTempDirectory().resolve(getHostId()).resolve(".clion.resources");

    File bundledGDBSTLPrettyPrinters = CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters();
    PathMappingSettings.PathMapping prettyPrinterMapping = new PathMappingSettings.PathMapping(
      bundledGDBSTLPrettyPrinters.getAbsolutePath(),
      remoteCache.resolve("pretty_printers/gdb").toString()
    );

    String localRoot = prettyPrinterMapping.getLocalRoot();
    String remoteRoot = prettyPrinterMapping.getRemoteRoot();

    try {
      // Upload happens only when the remote folder is absent and a project exists; the mapping is
      // still added when no upload was needed. If either call throws, no mapping is added.
      if (!RemoteUtil.fileExists(myCredentials, remoteRoot) && myProject != null) {
        RemoteDeploymentHelper.upload(getHostId(), myProject, localRoot, remoteRoot, getProgressIndicator());
      }
      addPathMapping(myPathMapper, prettyPrinterMapping);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to check if file exists: " + remoteRoot, e);
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Uploading of `" + localRoot + "` was failed", e);
    }
  }

  private static void addPathMapping(@NotNull PathMapper pathMapper, @NotNull PathMappingSettings.PathMapping pathMapping) {
    // One wrapper layer is removed; only a PathMappingSettings mapper gains the entry, others stay
    // unchanged.
    if (pathMapper instanceof PathMapperWrapper) {
      pathMapper = ((PathMapperWrapper)pathMapper).getOriginal();
    }

    if (pathMapper instanceof PathMappingSettings) {
      PathMappingSettings mapper = (PathMappingSettings)pathMapper;
      List<PathMappingSettings.PathMapping> original = mapper.getPathMappings();

      // The mapping list is copied, extended and set back as a whole rather than changed in place.
      ArrayList<PathMappingSettings.PathMapping> mappings = new ArrayList<>(original);
      mappings.add(pathMapping);
      mapper.setPathMappings(mappings);
    }
  }

  private static @NotNull ProgressIndicator getProgressIndicator() {
    ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    // Outside a progress task there is no indicator; an EmptyProgressIndicator lets callees call
    // checkCanceled without null checks.
    if (indicator == null) {
      indicator = new EmptyProgressIndicator();
    }
    return indicator;
  }
}
