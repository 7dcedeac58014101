/*
 * Gives access to one SSH-reachable host: commands run through remote process handlers, and files
 * are reached through an SSH-backed NIO file system whose paths first go through the path mapper.
 * Remote files and directories that the mapper does not cover are copied into a per-host cache
 * directory under the IDE system path, using rsync, a tar archive or a plain download depending on
 * settings and on what the host has installed. Two per-instance maps hold shared state: one
 * records remote paths already claimed for download, and one remembers symlink-resolved canonical
 * paths. The temporary directory and tar availability are computed on first use and then reused,
 * and installDependencies uploads the bundled GDB pretty printers and adds a mapping for them.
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
import com.jetbrains.cidr.cpp.toolchains.WSLCidrUtil;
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

public class RemoteHost implements MappedHost {
  /**
   * Either the host id given to the constructor or, when that is null, the string RemoteHostUtil's
   * credentials helper builds from the credentials.
   */
  @NotNull
  private final String myId;
  @NotNull
  private final OSType myOSType;
  @NotNull
  private final RemoteCredentials myCredentials;
  @NotNull
  private final PathMapper myPathMapper;
  /**
   * Created once in the constructor from the credentials; every Path returned by getPath belongs
   * to this file system, so reads such as Files.exists go over SSH.
   */
  @NotNull
  private final FileSystem myFS;
  /**
   * Local root for mirrored remote files; an unmapped remote path is appended as text, so
   * "/usr/include/stdio.h" becomes cacheDir + "/" + "/usr/include/stdio.h".
   */
  @NotNull
  private final File myCacheDirectory;
  /**
   * Remote path to local cache path; an entry is added before the download starts and removed if
   * it fails, so an entry means the file is fetched or being fetched.
   */
  @NotNull
  private final ConcurrentMap<@NotNull String, @NotNull String> myDownloadCache = new ConcurrentHashMap<>();
  @Nullable
  private final Project myProject;
  /**
   * Canonical-path results keyed by the caller's path string; every access in this class happens
   * while holding this map's own monitor.
   */
  @NotNull
  private final SLRUMap<@NotNull String, @NotNull String> mySymlinkCache = new SLRUMap<>(10000 , 10000);
  /**
   * Null until the first getTempDirectory call computes it.
   */
  private Path myTempDirectory = null;
  /**
   * Null means tar availability has not been checked on the host yet.
   */
  private Boolean myIsTarAvailable = null;

  public RemoteHost(@Nullable String hostId,
                    @NotNull SshConfig sshConfig,
                    @NotNull OSType osType,
                    @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    // Credentials come from the SSH configuration manager's current data for this config, so edits
    // made since the config was created are used.
    this(hostId, getCredentials(sshConfig), osType, pathMapper, project);
  }

  @NotNull
  private static RemoteCredentials getCredentials(@NotNull final SshConfig config) {
    final SshUiData uiData = SshConfigManager.getInstance(null).findCurrentDataById(config.getId());
    // When the manager has no current data for the id, the config itself is wrapped in new UI data
    // and used as credentials.
    return uiData != null ? uiData.copyToCredentials() : new SshUiData(config);
  }

  public RemoteHost(@Nullable String hostId,
                    @NotNull RemoteCredentials remoteCredentials,
                    @NotNull OSType osType,
                    @NotNull PathMapper pathMapper,
                    @Nullable Project project) {
    myId = hostId != null ? hostId : RemoteCredentialsHolder.getCredentialsString(remoteCredentials);
    myOSType = osType;
    myCredentials = remoteCredentials;
    myPathMapper = pathMapper;
    try {
      final URI uri = new URI("ssh://" + '/');
      myFS = new UnixSshFileSysProvider(remoteCredentials).newFileSystem(uri, Collections.emptyMap());
    }
    catch (URISyntaxException | IOException e) {
      // Checked failures are rethrown unchecked, so a host that cannot get a file system is never
      // constructed.
      throw new IllegalArgumentException(e);
    }
    // Colons in the host are replaced and the port appended, e.g. host "fe80::1" on port 22 gives
    // "fe80--1_22"; with no host id that value is used for both directory levels.
    final String credentialsHash = remoteCredentials.getHost().replace(":", "-") + "_" + remoteCredentials.getPort();
    final String hostIdOrHash = hostId != null ? hostId : credentialsHash;
    myCacheDirectory = Paths.get(PathManager.getSystemPath(), ".remote", credentialsHash, hostIdOrHash).toFile();
    // Created eagerly so later downloads can write into it without checking for the parent.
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
  public ProcessOutput runProcess(@NotNull final GeneralCommandLine cl,
                                  @Nullable final ProgressIndicator indicator,
                                  final int timeoutInMillis) throws ExecutionException {
    // The handler is marked short-lived with captured output, then run to completion or timeout by
    // CidrToolsUtil, which returns its stdout, stderr and exit code.
    final BaseProcessHandler<?> handler = RemoteUtil.createRemoteProcess(myCredentials, myPathMapper, indicator)
      .withShortLived(true)
      .withCapturedOutput(true)
      .build(cl);
    return CidrToolsUtil.runProcess(handler, indicator, timeoutInMillis);
  }

  @NotNull
  public CidrProcessBuilder createProcessBuilder() {
    return RemoteUtil.createRemoteProcess(myCredentials, myPathMapper, null);
  }

  public void destroyProcess(@NotNull BaseProcessHandler handler) {
    // The local handler is destroyed first; the remote side is then killed separately by matching
    // its command line.
    handler.destroyProcess();

    String command = handler.getCommandLine();

    // With -f, pkill matches the pattern against full command lines, so every remote process whose
    // command line matches this one receives SIGKILL; a failure is only logged.
    GeneralCommandLine cmd = new GeneralCommandLine("pkill", "-9", "-f", command);
    try {
      runProcess(cmd, 0);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot destroy remote process: " + command, e);
    }
  }

  public void killProcessTree(@NotNull BaseProcessHandler handler) {
    if(RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: kill process tree: " + handler.getCommandLine());
    }
    RemoteUtil.killProcessTree(handler);
  }

  @NotNull
  public List<ProcessInfo> getProcessList() throws ExecutionException {
    return new SshAttachHost(myCredentials).getProcessList();
  }

  public int sendSignal(int pid, @NotNull String signal) {
    if(RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: send signal: " + signal + " to pid: " + pid);
    }
    // Returns the exit code of the remote kill command, or -1 when the command could not be run at
    // all.
    final GeneralCommandLine cmd = new GeneralCommandLine("kill", "-s", signal, Integer.toString(pid));
    try {
      return runProcess(cmd, 0).getExitCode();
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot send signal to remote process (pid = " + pid + ", signal = " + signal + ")", e);
      return -1;
    }
  }

  @Override
  @NotNull
  public Path getPath(final String first, final String... more) {
    // Each component is converted to its remote form separately before the SSH file system joins
    // them.
    final String[] morePaths = new String[more.length];
    for (int i = 0; i < more.length; ++i) {
      morePaths[i] = myPathMapper.convertToRemote(more[i]);
    }
    return myFS.getPath(myPathMapper.convertToRemote(first), morePaths);
  }

  @Override
  @NotNull
  public String toCanonicalPath(@NotNull String filePath, boolean resolveSymlink) {
    // Only resolved results are cached, so a call without symlink resolution neither reads nor
    // stores them.
    synchronized (mySymlinkCache) {
      String cachedResult = resolveSymlink ? mySymlinkCache.get(filePath) : null;
      if (cachedResult != null) {
        return cachedResult;
      }
    }
    // Normalizing removes "." and ".." lexically before any symlink check, e.g. "/a/b/../c"
    // becomes "/a/c".
    Path path = getPath(filePath).normalize();
    String result;
    // Only a path whose own last element is a link is resolved; otherwise the normalized text is
    // the result.
    if (resolveSymlink && Files.isSymbolicLink(path)) {
      result = RemoteHostUtil.resolveSymlink(this, path.toString());
    } else {
      result = path.toString();
    }
    synchronized (mySymlinkCache) {
      // Lookup and store are separate locked sections, so two threads can both miss and resolve
      // the same path; the later put simply overwrites.
      if (resolveSymlink) mySymlinkCache.put(filePath, result);
    }
    return result;
  }

  @Override
  @NotNull
  public String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean resolveSymlink) {
    // Unlike the single-path form, resolveSymlink is not consulted here: cache hits are used and
    // every miss is passed to RemoteHostUtil.resolveSymlink.
    final String [] result = new String[paths.size()];
    // Insertion order ties each index to its position in the resolver's answer, e.g. paths [a, b,
    // c] with b cached give {0:a, 2:c}, and answers [a', c'] fill result[0] and result[2].
    final LinkedHashMap<Integer, String> nonResolvedPaths = new LinkedHashMap<>();
    synchronized (mySymlinkCache) {
      for (int i = 0; i < paths.size(); ++i) {
        final String currentPath = paths.get(i);
        final String cachedResult = mySymlinkCache.get(currentPath);
        if (cachedResult != null) {
          result[i] = cachedResult;
        } else {
          nonResolvedPaths.put(i, currentPath);
        }
      }
    }
    if (nonResolvedPaths.isEmpty()) {
      return result;
    }
    String[] resolved = RemoteHostUtil.resolveSymlink(this, nonResolvedPaths.values());
    int i = 0;
    Set<Map.Entry<Integer, String>> nonResolvedPathsEntrySet = nonResolvedPaths.entrySet();
    // The resolver must return exactly one entry per input, in the order the inputs were given.
    assert resolved.length == nonResolvedPathsEntrySet.size();
    for(Map.Entry<Integer, String> entry : nonResolvedPathsEntrySet) {
      int pathIndex = entry.getKey();
      String nonResolvedPath = entry.getValue();
      String resolvedPath = resolved[i];
      result[pathIndex] = resolvedPath;
      synchronized (mySymlinkCache) {
        mySymlinkCache.put(nonResolvedPath, resolvedPath);
      }
      ++i;
    }
    return result;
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
        // The directory is taken as the parent of a generated temporary file name for this host
        // and OS.
        final String temporaryFileName = RemoteUtil.generateTempFileName(myCredentials, myOSType);
        myTempDirectory = getPath(temporaryFileName).getParent();
      }
      catch (Exception e) {
        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);
        // Any failure falls back to "/tmp/", which still goes through getPath and therefore
        // through the path mapper.
        myTempDirectory = getPath("/tmp/");
      }
    }
    return myTempDirectory;
  }

  @NotNull
  public Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // The suffix is folded into the prefix because Files.createTempDirectory takes only a prefix;
    // a null suffix adds nothing.
    prefix += StringUtil.notNullize(suffix);
    return Files.createTempDirectory(getTempDirectory(), prefix);
  }

  @NotNull
  public NamedPipe openNamedPipe() throws ExecutionException {
    return RemoteUtil.openPipe(myCredentials, myOSType);
  }

  @Override
  @NotNull
  public String getHostId() {
    return myId;
  }

  @NotNull
  public File resolvePath(@NotNull final Path remoteFile) throws IOException {
    final String remotePath = remoteFile.toString();
    // The local target is the mapper's local form of the remote path, and the returned file is
    // that local copy.
    final String localPath = myPathMapper.convertToLocal(remotePath);
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @NotNull
  public File resolvePath(@NotNull final File localFile) throws IOException {
    final String localPath = localFile.getPath();
    // The local path is mapped to its remote form, and the remote content is synced back into that
    // same local path.
    final String remotePath = myPathMapper.convertToRemote(localPath);
    final Path remoteFile = getPath(remotePath);
    return syncToLocal(remoteFile, remotePath, localPath);
  }

  @Override
  @NotNull
  public List<String> resolveAndCache(@NotNull List<String> remotePaths) {
    long startTime = System.currentTimeMillis();
    final List<String> result = optimiseAndResolveAndCache(remotePaths);
    if(RemoteHostUtil.LOG.isTraceEnabled()) {
      RemoteHostUtil.LOG.trace("RemoteHost: resolveAndCache took " + StringUtil.formatDuration(System.currentTimeMillis() - startTime));
    }
    return result;
  }

  @Override
  public void invalidateCache() {
    // The deletion runs asynchronously while the map is cleared at once, so later resolveAndCache
    // calls no longer see earlier downloads as claimed.
    FileUtil.asyncDelete(myCacheDirectory);
    myDownloadCache.clear();
  }

  @Override
  @NotNull
  public Map<String, String> readEnvironmentFile(@NotNull String fileName) throws IOException, ExecutionException {
    String remoteFileName = getPathMapper().convertToRemote(fileName);
    return CidrToolsUtil.readLinuxEnvironmentFromFile(remoteFileName, this);
  }

  @Override
  @NotNull
  public List<Path> findFilesWithExtension(@NotNull final Path rootPath, final Boolean recursive, final String... extension)
      throws IOException, ExecutionException {
    // WSL hosts and non-recursive searches use the interface's default walk; a missing root gives
    // an empty list; a recursive search runs one remote find.
    if (this instanceof WSLCidrUtil.WSLHost) {
      return MappedHost.super.findFilesWithExtension(rootPath, recursive, extension);
    } else if (!Files.exists(rootPath)) {
      return Collections.emptyList();
    } else if (recursive) {
      return findFilesWithExtension(rootPath.toString(), extension);
    } else {
      return MappedHost.super.findFilesWithExtension(rootPath, false, extension);
    }
  }
  private List<Path> findFilesWithExtension(@NotNull String workingDir, @NotNull @NonNls String @NotNull... extensions)
      throws ExecutionException {
    // Extensions ".h" and ".hpp" give: find dir -type f -name *.h -or -type f -name *.hpp.
    GeneralCommandLine find = new GeneralCommandLine("find", workingDir);
    boolean isFirstElement = true;
    for (@NotNull @NonNls String extension : extensions) {
      if (isFirstElement) {
        isFirstElement = false;
      } else {
        find.addParameter("-or");
      }
      find.addParameter("-type");
      find.addParameter("f");
      find.addParameter("-name");
      find.addParameter("*" + extension);
    }
    find.setWorkDirectory(workingDir);
    // Waits at most 60 seconds; an unsuccessful run yields an empty list, and each output line is
    // turned back into a Path through getPath.
    ProcessOutput output = runProcess(find, 60_000);
    if (CidrToolsUtil.checkSuccess(find, output, RemoteHostUtil.LOG)) {
      return ContainerUtil.mapNotNull(output.getStdoutLines(), (path) -> getPath(path));
    } else {
      return Collections.emptyList();
    }
  }

  @NotNull
  private List<String> optimiseAndResolveAndCache(@NotNull List<String> remotePaths) {
    // An empty input returns at once, with no download and no file system refresh.
    if(remotePaths.isEmpty()) return Collections.emptyList();
    ProgressIndicator progressIndicator = getProgressIndicator();
    // Downloads run only over the list returned by SystemUtil.removeRedundant, while the result is
    // built from every original path, so it keeps the input's size and order.
    List<String> paths = SystemUtil.removeRedundant(remotePaths);
    for(String path : paths) {
      resolveAndCache(path, progressIndicator);
    }
    final List<String> result = new ArrayList<>(remotePaths.size());
    for(String remotePath : remotePaths) {
      final String localPath;
      // Mapped paths use the mapper's local path; unmapped ones use the same cache location that
      // resolveAndCache downloaded them to.
      if(myPathMapper.canReplaceRemote(remotePath)) {
        localPath = myPathMapper.convertToLocal(remotePath);
      } else {
        localPath = myCacheDirectory.getPath() + "/" + remotePath;
      }
      result.add(localPath);
    }
    // The local file system is told about the new files except in unit test mode.
    if(!ApplicationManager.getApplication().isUnitTestMode()) {
      LocalFileSystem.getInstance().refreshIoFiles(ContainerUtil.map(result, it -> new File(it)));
    }
    return result;
  }

  private void resolveAndCache(@NotNull String remotePath, @NotNull ProgressIndicator progressIndicator) {
    final String cachedPath = myDownloadCache.get(remotePath);
    if(cachedPath != null) {
      return;
    }
    // Paths the mapper covers already have a local counterpart and are never downloaded.
    if(myPathMapper.canReplaceRemote(remotePath)) {
      return;
    }
    final String localPath = myCacheDirectory.getPath() + "/" + remotePath;
    // putIfAbsent lets exactly one caller claim a path; that caller downloads only if no local
    // copy survives from before, and a failed download removes the claim so a later call retries.
    final String storedPath = myDownloadCache.putIfAbsent(remotePath, localPath);
    if(storedPath == null && !FileUtil.exists(localPath)) {
      boolean success = syncToLocal(remotePath, localPath, progressIndicator);
      if(!success) {
        myDownloadCache.remove(remotePath);
      }
    }
  }

  private boolean syncToLocal(@NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator progressIndicator) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("RemoteHost: resolve and cache: " + remotePath + " -> " + localPath);
    }
    try {
      final File result = syncToLocal(getPath(remotePath), remotePath, localPath, true, progressIndicator);
      // Success means the local file exists afterwards; an IOException is logged as an error and
      // reported as false.
      return result.exists();
    }
    catch(IOException e) {
      RemoteHostUtil.LOG.error(e);
      return false;
    }
  }

  @NotNull
  private File syncToLocal(@NotNull Path remoteFile, @NotNull String remotePath, @NotNull String localPath) throws IOException {
    final ProgressIndicator progressIndicator = getProgressIndicator();
    return syncToLocal(remoteFile, remotePath, localPath, true, progressIndicator);
  }

  @NotNull
  private File syncToLocal(@NotNull Path remoteFile, @NotNull String remotePath, @NotNull String localPath, boolean resolveSymlink,
                           @NotNull ProgressIndicator progressIndicator) throws IOException {
    // Attributes are read once; directories go to the directory sync, a symlink is resolved first,
    // and anything else is downloaded as a single file.
    final BasicFileAttributes attributes = PathKt.basicAttributesIfExists(remoteFile);
    if (PathKt.isDirectory(attributes)) {
      return syncDirToLocal(myId, myProject, remotePath, localPath, progressIndicator);
    }
    else if (resolveSymlink && PathKt.isSymbolicLink(attributes)) {
      final String linkedPath = RemoteHostUtil.resolveSymlink(this, remotePath);
      // The target is fetched but stored under the link's own local path; passing false stops the
      // recursion from resolving links again.
      return syncToLocal(getPath(linkedPath), remotePath, localPath, false, progressIndicator);
    }
    else {
      return syncToLocal(myId, myProject, remotePath, localPath, progressIndicator);
    }
  }


  @NotNull
  private File syncDirToLocal(String hostId,
                              Project project,
                              @NotNull String remotePath,
                              @NotNull String localPath,
                              @NotNull ProgressIndicator indicator)
    throws IOException {
    // Rsync is tried first, then a tar archive, then a plain download of the directory path; each
    // of the first two needs both host support and its registry flag.
    if (RSyncUtil.canUseRSync() && Registry.is("clion.remote.use.rsync")) {
      return CidrRSyncUtil.rsyncDirToLocal(myCredentials, remotePath, localPath, indicator);
    }
    if (isTarAvailable() && Registry.is("clion.remote.compress.tar")) {
      return tarDirAndSyncToLocal(hostId, project, remotePath, localPath, indicator);
    }
    return syncToLocal(hostId, project, remotePath, localPath, indicator);
  }

  private boolean isTarAvailable() {
    if (myIsTarAvailable == null) {
      // The remote check runs once per host instance and its answer is reused afterwards.
      myIsTarAvailable = RemoteUtil.isTarInstalled(myCredentials);
    }
    return myIsTarAvailable;
  }

  @NotNull
  private File tarDirAndSyncToLocal(String hostId,
                                    Project project,
                                    @NotNull final String remoteDirAbsPath,
                                    @NotNull final String localDirAbsPath,
                                    @NotNull final ProgressIndicator indicator) throws IOException {
    // Cancellation is checked before the remote archive is made.
    indicator.checkCanceled();
    final File localDir = new File(localDirAbsPath);

    String remoteTarFile = null;
    File localTarFile = null;

    try {
      localTarFile = FileUtil.createTempFile("clion_remote_archive", ".tar.gz", false);
      String localTarFileAbsPath = localTarFile.getPath();
      // TarUtil packs the remote directory and returns the remote archive path; the archive is
      // then downloaded into the local temp file and unpacked into localDir.
      remoteTarFile = TarUtil.tar(this, remoteDirAbsPath, indicator, RemoteUtil.isTextFilesSyncEnabled());
      localTarFile = syncToLocal(hostId, project, remoteTarFile, localTarFileAbsPath, indicator);
      TarUtil.decompress(localTarFile, localDir, indicator);
    }
    finally {
      if (localTarFile != null) {
        FileUtil.delete(localTarFile);
      }
      if (remoteTarFile != null) {
        PathKt.delete(getPath(remoteTarFile), false);
      }
    }

    // The caller gets the unpacked directory, not the archive.
    return localDir;
  }

  @NotNull
  private static File syncToLocal(String hostId, Project project, @NotNull String remotePath, @NotNull String localPath, @NotNull ProgressIndicator indicator)
    throws IOException {
    // The check for cancellation happens before any transfer starts. A download error is logged
    // and rethrown; a download that gives no file is only logged, so callers check that it exists.
    indicator.checkCanceled();

    final File result = new File(localPath);
    try {
      if(RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: download: " + remotePath + " -> " + localPath);
      }
      // A download that throws is logged and rethrown; one that returns without creating the file
      // is only warned about.
      RemoteDeploymentHelper.download(hostId, project, remotePath, localPath, indicator);
      if (!result.exists()) {
        RemoteHostUtil.LOG.warn("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")");
      }
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.error("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")", e);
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
    // The remote copy lives under tempDir/hostId/.clion.resources/pretty_printers/gdb and is
    // mapped to the bundled local printers directory.
    final Path remoteCache = getTempDirectory().resolve(getHostId()).resolve(".clion.resources");
    final PathMappingSettings.PathMapping prettyPrinterMapping =
      new PathMappingSettings.PathMapping(CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().getAbsolutePath(),
                                          remoteCache.resolve("pretty_printers/gdb").toString());
    final String localPath = prettyPrinterMapping.getLocalRoot();
    final String remotePath = prettyPrinterMapping.getRemoteRoot();
    try {
      // Upload happens only when the remote copy is missing and a project is known; the mapping is
      // still added when the copy exists or there is no project, but not when the check or the
      // upload throws.
      if (!RemoteUtil.fileExists(myCredentials, remotePath) && myProject != null) {
        RemoteDeploymentHelper.upload(getHostId(), myProject, localPath, remotePath, getProgressIndicator());
      }
      addPathMapping(myPathMapper, prettyPrinterMapping);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to check if file exists: " + remotePath, e);
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Uploading of `" + localPath + "` was failed", e);
    }
  }

  private static void addPathMapping(@NotNull PathMapper pathMapper, @NotNull PathMappingSettings.PathMapping pathMapping) {
    // A wrapper is unwrapped first; only PathMappingSettings gets the new mapping, added after the
    // existing ones, while any other mapper type is left unchanged.
    if (pathMapper instanceof PathMapperWrapper) {
      pathMapper = ((PathMapperWrapper)pathMapper).getOriginal();
    }
    if (pathMapper instanceof PathMappingSettings) {
      PathMappingSettings mapper = (PathMappingSettings)pathMapper;
      final List<PathMappingSettings.PathMapping> mappings = new ArrayList<>(mapper.getPathMappings());
      mappings.add(pathMapping);
      mapper.setPathMappings(mappings);
    }
  }

  @NotNull
  private static ProgressIndicator getProgressIndicator() {
    ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
    if (progressIndicator == null) {
      // The empty indicator lets callers call checkCanceled without null checks when the thread
      // has no progress indicator.
      progressIndicator = new EmptyProgressIndicator();
    }
    return progressIndicator;
  }
}
