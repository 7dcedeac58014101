/*
 * Represents a remote machine reached over SSH. It runs commands there, exposes the remote file
 * system as java.nio Paths, and copies remote files and directories into a local cache. Path
 * strings are converted to remote form by a mapper that also consults a RemoteFSCache, and that
 * cache downloads through the inner RemoteDownloader, which calls back into this host's sync
 * methods. Directory syncs use rsync, then a tar archive, then a plain download, depending on what
 * the remote side offers. Bundled debugger pretty-printers are uploaded only when their content
 * hash marker is missing, and a path mapping is then added for them.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.ssh.SshException;
import com.intellij.ssh.attach.SshAttachHost;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.nio.UnixSshFileSysProvider;
import com.intellij.util.PathMapper;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.concurrency.SynchronizedClearableLazy;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.PathKt;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.system.downloading.Downloader;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;

public class RemoteHost implements MappedHost, AuthenticatedHost, HostMachine {

  /**
   * Either the id passed in or, when that is null, the credentials string. It keys deployment sync
   * and downloads, and it names the remote resources directory.
   */
  @NotNull private final String myId;
  @Nullable private final SshConfig mySshConfig;
  @NotNull private final OS myOS;
  @NotNull private final RemoteCredentials myCredentials;
  @NotNull private final PathMapper myPathMapper;
  /**
   * Built once by the constructor from the credentials, so every Path from getPath, and every
   * Files call on it, works on the remote host.
   */
  @NotNull private final FileSystem myFS;
  @NotNull private final RemoteFSCache myRemoteFSCache;
  @Nullable private final Project myProject;
  /**
   * Null until the first getTempDirectory call, then reused.
   */
  private Path myTempDirectory = null;
  /**
   * Boxed so that null means the remote tar check has not run yet.
   */
  private Boolean myIsTarAvailable = null;
  /**
   * The pigz check is deferred until the first tar sync needs it.
   */
  private final SynchronizedClearableLazy<Boolean> myIsPigzAvailable = new SynchronizedClearableLazy<>(() ->
    RemoteUtil.isPigzInstalled(getCredentials()));

  public RemoteHost(
    @Nullable
    String hostId,
    @NotNull SshConfig sshConfig,
    @NotNull OS os,
    @NotNull PathMapper pathMapper,
    @Nullable Project project,
    @Nullable Path cacheDirectory
  ) {
    // Derives credentials from the SSH config. Only this constructor sets mySshConfig, which the
    // download overload of syncToLocal asserts is non-null.
    this(hostId, sshConfig, RemoteUtil.getCredentials(sshConfig), os, pathMapper, project, cacheDirectory);
  }

  @TestOnly
  public RemoteHost(
    @Nullable
    String hostId,
    @NotNull RemoteCredentials credentials,
    @NotNull OS os,
    @NotNull PathMapper pathMapper,
    @Nullable Project project
  ) {
    // Passes no SSH config and no cache directory, so the cache directory is suggested and
    // mySshConfig stays null.
    this(hostId, null, credentials, os, pathMapper, project, null);
  }

  @Override
  public @NotNull RemoteCredentials getCredentials() {
    return myCredentials;
  }

  private RemoteHost(
    @Nullable
    String hostId,
    @Nullable SshConfig sshConfig,
    @NotNull RemoteCredentials credentials,
    @NotNull OS os,
    @NotNull PathMapper pathMapper,
    @Nullable Project project,
    @Nullable Path cacheDirectory
  ) {
    myId = hostId != null ? hostId : RemoteCredentialsHolder.getCredentialsString(credentials);
    myOS = os;
    mySshConfig = sshConfig;
    myCredentials = credentials;
    try {
      // The URI names no host; the provider takes its connection from the credentials. Failures
      // are wrapped unchecked, so the constructors declare no checked exceptions.
      URI stub = new URI("ssh:///");
      myFS = new UnixSshFileSysProvider(credentials).newFileSystem(stub, Collections.emptyMap());
    } catch (URISyntaxException | IOException e) {
      throw new IllegalArgumentException(e);
    }

    // With no explicit directory, one is suggested under the IDE system directory from the raw
    // hostId, which may be null, and the credentials.
    File myCacheDirectory = cacheDirectory != null
                            ? cacheDirectory.toFile()
                            : RemoteUtil.suggestRemoteCacheDirectory(PathManager.getSystemDir(), hostId, credentials).toFile();
    // The cache gets the unwrapped mapper plus a downloader that syncs through this host.
    myRemoteFSCache = new RemoteFSCache(myCacheDirectory,
                                        pathMapper,
                                        new RemoteDownloader(),
                                        this);
    // Every conversion in this class goes through this wrapper, so cached remote paths are taken
    // into account.
    myPathMapper = new PathMapperWithRemoteFSCacheLookup(pathMapper, myRemoteFSCache);
    myProject = project;
  }

  @Override
  public boolean isRemote() {
    return true;
  }

  public boolean hasRemoteFS() {
    return true;
  }

  @Override
  public @NotNull OSType getOSType() {
    return OSType.fromOS(myOS);
  }

  public @NotNull CidrProcessBuilder createProcessBuilder() {
    return RemoteUtil.createRemoteProcess(myCredentials, myPathMapper);
  }

  public void destroyProcess(@NotNull BaseProcessHandler handler) {
    // Stops the local handler first; the remote pkill below then matches the full command line.
    handler.destroyProcess();

    // Additionally kill the remote processes matching the command line:
    // pkill -9 -f our_command

    GeneralCommandLine cmd = new GeneralCommandLine(
      "pkill",
      "-9",
      "-f",
      handler.getCommandLine()
    );

    try {
      // Failures of the remote pkill are only logged, so destroyProcess never throws.
      runProcess(cmd, 0);
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Cannot destroy remote process: " + handler.getCommandLineForLog(), e);
    }
  }

  public void killProcessTree(@NotNull BaseProcessHandler handler) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug(
        "RemoteHost: kill process tree: " + handler.getCommandLineForLog());
    }

    RemoteUtil.killProcessTree(handler);
  }


  public @NotNull List<ProcessInfo> getProcessList() throws ExecutionException {
    // Each call opens a fresh SshAttachHost with the same credentials.
    return new SshAttachHost(myCredentials).getProcessList();
  }

  public int sendSignal(int pid, @NotNull String signalName) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug(
        "RemoteHost: send signal: " + signalName + " to pid: " + pid);
    }

    // The signal is sent by CidrToolsUtil through this host.
    return CidrToolsUtil.sendUnixSignal(this, pid, signalName);
  }

  @Override
  public @NotNull Path getPath(@NotNull String first, @NotNull String @NotNull ... more) {
    String[] moreMapped = new String[more.length];
    // Every segment is mapped to remote form, not only the first, before they are joined on the
    // SSH file system.
    for (int i = 0; i < more.length; i++) moreMapped[i] = myPathMapper.convertToRemote(more[i]);
    Path path = myFS.getPath(myPathMapper.convertToRemote(first), moreMapped);
    return path;
  }

  public @NotNull String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean resolveSymlink) {
    return myRemoteFSCache.toCanonicalPathAndResolveSymlink(paths);
  }

  @Override
  public @NotNull PathMapper getPathMapper() {
    return myPathMapper;
  }

  @Override
  public @NotNull Path getTempDirectory() {
    // Computed on first use. A temp file name is generated remotely and its parent directory is
    // kept. If that fails with any exception other than cancellation or control flow, the code
    // falls back to /tmp/.
    if (myTempDirectory == null) {
      try {
        String tempFileName = CidrToolsUtil.generateTempFileName(this);
        myTempDirectory = getPath(tempFileName).getParent();
      }
      catch (ExecutionException e) {
        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);
        myTempDirectory = getPath("/tmp/");
      }
      catch (ProcessCanceledException ce) {
        // Cancellation is rethrown before the generic catch below can swallow it and fall back to
        // /tmp/.
        throw ce;
      }
      catch (Exception e) {
        // Control-flow exceptions must also propagate instead of being logged.
        if (e instanceof ControlFlowException) throw (RuntimeException)e;

        RemoteHostUtil.LOG.warn("Cannot get temp file name", e);

        myTempDirectory = getPath("/tmp/");
      }
    }
    return myTempDirectory;
  }

  public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // Files.createTempDirectory takes only a prefix, so the suffix is appended to it. A null
    // suffix adds nothing; prefix "build" with suffix "_x" gives a name starting "build_x"
    // followed by random characters.
    prefix += StringUtil.notNullize(suffix);
    return Files.createTempDirectory(getTempDirectory(), prefix);
  }

  public @NotNull NamedPipe openNamedPipe() throws ExecutionException {
    return new SshRemoteUnixPipe(this);
  }

  private static class SshRemoteUnixPipe extends RemoteUnixPipe {
    /**
     * Rewraps SshException from the pipe's stream as IOException, matching the declared exception
     * type.
     */
    private SshRemoteUnixPipe(@NotNull HostMachine host) throws ExecutionException {
      super(host);
    }

    @Override
    public @NotNull OutputStream getOutputStream() throws IOException {
      try {
        return super.getOutputStream();
      }
      catch (SshException e) {
        throw new IOException(e);
      }
    }
  }

  @Override
  public @NotNull String getHostId() {
    return myId;
  }

  public @NotNull File resolvePath(@NotNull Path remoteFile) throws IOException {
    // Maps the remote path to its local counterpart, then downloads to it if deployment says a
    // sync is needed.
    String remotePath = remoteFile.toString();
    String localPath = myPathMapper.convertToLocal(remotePath);
    return syncToLocal(remotePath, localPath, false);
  }

  public @NotNull File resolvePath(@NotNull File localFile) throws IOException {
    // Same as the Path overload, but the remote path is derived from the local one.
    String localPath = localFile.getPath();
    String remotePath = myPathMapper.convertToRemote(localPath);
    return syncToLocal(remotePath, localPath, false);
  }

  @Override
  public @NotNull List<String> resolveAndCache(@NotNull List<String> remotePaths) {
    return myRemoteFSCache.resolveAndCache(remotePaths);
  }

  @Override
  public void invalidateCache() {
    myRemoteFSCache.invalidateCache();
  }

  @Override
  public void markCacheInvalid() {
    myRemoteFSCache.markInvalidated();
  }

  public @Unmodifiable @NotNull List<@NotNull Path> findFilesWithExtension(@NotNull Path rootPath,
                                                                           Boolean recursive,
                                                                           @NotNull String @NotNull... extensions) throws ExecutionException {
    // The existence check runs through the SSH file system. A missing root gives an empty list
    // without running find.
    if (!Files.exists(rootPath)) {
      return Collections.emptyList();
    }
    return doFindFilesWithExtension(rootPath, recursive, extensions);
  }

  @RequiresBackgroundThread
  public void waitForFilesSync() {
    // Remote waiting blocks, so it is only allowed off the UI thread.
    ThreadingAssertions.assertBackgroundThread();

    RemoteDeployment remoteDeployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
    // Without the deployment service or a project there is nothing to wait for.
    if (remoteDeployment == null || myProject == null) return;

    boolean waitSucceeded = remoteDeployment.waitForFilesSync(myProject, getHostId());
    // A failed wait is only logged. It is reported as a cancellation when the global indicator is
    // cancelled, otherwise as a timeout.
    if (!waitSucceeded) {
      ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
      if (indicator != null && indicator.isCanceled()) {
        RemoteHostUtil.LOG.warn("Sync cancelled");
      }
      else {
        RemoteHostUtil.LOG.warn("Maximum sync timeout exceeded");
      }
    }
  }

  private @Unmodifiable List<Path> doFindFilesWithExtension(@NotNull Path rootPath, boolean recursive,
                                                            @NotNull String @NotNull ... extensions) throws ExecutionException {
    // Builds "find root -type f -name *ext", joining each later extension with -or. For ".h" and
    // ".cpp" the command is find /r -type f -name *.h -or -type f -name *.cpp. With no extensions
    // it lists every entry under root.
    GeneralCommandLine find = new GeneralCommandLine("find", rootPath.toString());
    boolean isFirstElement = true;
    for (String extension : extensions) {
      if (isFirstElement) {
        isFirstElement = false;
      }
      else {
        find.addParameter("-or");
      }
      find.addParameter("-type");
      find.addParameter("f");
      find.addParameter("-name");
      find.addParameter("*" + extension);
    }
    find.setWorkDirectory(rootPath.toString());
    ProcessOutput output = runProcess(find, 60000);
    if (!CidrToolsUtil.checkSuccess(find, output, RemoteHostUtil.LOG)) {
      throw new ExecutionException(ToolchainsBundle.message("remote.exception.cannot.find.files.with.extensions"));
    }
    // Each output line is turned back into a Path through getPath, so it passes through the path
    // mapper again.
    List<Path> filesWithExtension = ContainerUtil.mapNotNull(output.getStdoutLines(), stdoutLine -> {
      return this.getPath(stdoutLine);
    });
    // find always recurses. In non-recursive mode only entries whose parent equals rootPath,
    // meaning its direct children, are kept.
    return recursive ? filesWithExtension : ContainerUtil.filter(filesWithExtension, path -> rootPath.equals(path.getParent()));
  }

  private @NotNull File syncToLocal(@NotNull String remotePath, @NotNull String localPath, boolean downloadingToRoot) throws IOException {
    // When no sync is needed, the local path is returned without checking that it exists.
    if (!RemoteDeploymentHelper.isSyncNeeded(myId, myProject, remotePath, localPath)) return new File(localPath);

    BasicFileAttributes attributes = PathKt.basicAttributesIfExists(getPath(remotePath));
    // A symlink is resolved remotely and the target's attributes are read, so a link to a
    // directory is synced as a directory.
    if (attributes != null && attributes.isSymbolicLink()) {
      String resolvedPath = RemoteHostUtil.resolveSymlink(this, remotePath);
      attributes = PathKt.basicAttributesIfExists(getPath(resolvedPath));
    }

    // A missing remote path has null attributes and falls through to a single-file download.
    if (attributes != null && attributes.isDirectory()) {
      return syncDirToLocal(myId, myProject, remotePath, localPath, downloadingToRoot);
    }
    else {
      // This calls the four-argument download overload, not this method again.
      return syncToLocal(myId, myProject, remotePath, localPath);
    }
  }

  private @NotNull File syncDirToLocal(@NotNull String hostId, 
                                       Project project, 
                                       @NotNull String remotePath,
                                       @NotNull String localPath,
                                       boolean downloadingToRoot) throws IOException {
    // Order of preference: rsync, then tar when it is installed and the registry flag is on, then
    // a plain download.
    if (CidrRSyncUtil.canUseRSync(hostId)) {
      return CidrRSyncUtil.rsyncDirToLocal(this, remotePath, localPath, downloadingToRoot);
    }
    else if (isTarAvailable() && Registry.is("clion.remote.compress.tar")) {
      return tarDirAndSyncToLocal(hostId, project, remotePath, localPath, downloadingToRoot);
    }
    else {
      if (downloadingToRoot) {
        RemoteHostUtil.LOG.warn(
          "fallback implementation does not support download to local root, please install tar or rsync on a remote host"
        );
        // The fallback cannot fill the local root itself, so the directory is placed in a
        // subfolder named after the remote path.
        localPath = FileUtil.join(localPath, RemoteUtil.suggestLocalPathName(remotePath));
      }
      return syncToLocal(hostId, project, remotePath, localPath);
    }
  }

  private boolean isTarAvailable() {
    // The first call runs the remote check; later calls reuse the stored answer.
    if (myIsTarAvailable == null) {
      myIsTarAvailable = RemoteUtil.isTarInstalled(myCredentials);
    }
    return myIsTarAvailable;
  }

  private @NotNull File tarDirAndSyncToLocal(String hostId,
                                             Project project, 
                                             @NotNull String remotePath,
                                             @NotNull String localPath,
                                             boolean downloadingToRoot) throws IOException {
    // Checked before any archive is created, so a cancelled task leaves nothing to clean up.
    ProgressManager.checkCanceled();

    File localDir = new File(localPath);
    String remoteArchivePath = null;
    File archive = null;

    try {
      // A local temp file is created only to reserve a path for the download target.
      archive = FileUtil.createTempFile("clion_remote_archive", ".tar.gz", false);
      String localArchPath = archive.getPath();
      // The archive is created on the remote host and its remote path is returned. Compression
      // uses pigz when the lazy check found it.
      remoteArchivePath = TarUtil.tar(this, remotePath, RemoteUtil.isTextFilesSyncEnabled(), myIsPigzAvailable.getValue(), downloadingToRoot);

      // The archive is downloaded with the plain download overload and then unpacked into the
      // target directory.
      archive = syncToLocal(hostId, project, remoteArchivePath, localArchPath);

      TarUtil.decompress(archive, localDir);
    }
    finally {
      // The finally block deletes both the local and the remote archive, whether or not the
      // download and unpacking succeeded. The remote one is deleted through the SSH file system.
      if (archive != null) {
        Files.delete(archive.toPath());
      }
      if (remoteArchivePath != null) {
        Files.delete(getPath(remoteArchivePath));
      }
    }
    return localDir;
  }

  private @NotNull File syncToLocal(
    String hostId,
    Project project,
    @NotNull String remotePath,
    @NotNull String localPath
  ) throws IOException {
    // Checked before each download, so cancellation stops long directory syncs between files.
    ProgressManager.checkCanceled();
    File result = new File(localPath);
    try {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: download: " + remotePath + " -> " + localPath);
      }
      // Set only by the public SshConfig constructor.
      assert mySshConfig != null;
      RemoteDeploymentHelper.download(hostId, mySshConfig, project, remotePath, localPath);

      // A missing local file after the download is only logged, and the path is still returned.
      if (!result.exists()) {
        RemoteHostUtil.LOG.warn("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")");
      }
    }
    catch (IOException e) {
      // IOException is logged and rethrown, so callers never get a path whose download failed.
      RemoteHostUtil.LOG.error("cannot download file: remote (" + remotePath + ") -> local (" + localPath + ")", e);
      throw e;
    }

    return result;
  }

  public @NotNull File getCacheDirectory() {
    return myRemoteFSCache.getCacheDirectory();
  }

  public void installDependencies() {
    // Currently the only dependency installed is the pretty-printers.
    installPrettyPrinters();
  }

  private void installPrettyPrinters() {
    // Maps the bundled GDB STL printers to their directory under the remote resources path. The Qt
    // mapping below follows the same pattern.
    PathMappingSettings.PathMapping gdbStlMapping =
      new PathMappingSettings.PathMapping(CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().getAbsolutePath(),
                                          getRemoteGDBSTLPrettyPrinters().toString());
    installPrettyPrinters(gdbStlMapping);
    PathMappingSettings.PathMapping qtMapping =
      new PathMappingSettings.PathMapping(CidrDebuggerPathManager.getBundledQtPrinters().getAbsolutePath(),
                                          getRemoteQtPrettyPrinters().toString());
    installPrettyPrinters(qtMapping);
  }

  private void installPrettyPrinters(@NotNull PathMappingSettings.PathMapping prettyPrinterMapping) {
    String localPath = prettyPrinterMapping.getLocalRoot();
    String remotePath = prettyPrinterMapping.getRemoteRoot();
    // The hash of the local bundle is used as the name of a marker file that shows which content
    // is already on the remote host.
    String hash = CidrHasher.getInstance().getHash(Path.of(localPath));

    try {
      // Uploads only with a project and only when the marker or any file is missing remotely. The
      // marker is touched after a successful upload. The mapping is added even without a project,
      // but not when the upload throws.
      if (myProject != null && !prettyPrinterFilesExist(prettyPrinterMapping, hash)) {
        RemoteDeploymentHelper.upload(getHostId(), myProject, localPath, remotePath);
        storeHash(prettyPrinterMapping, hash);
      }
      addPathMapping(myPathMapper, prettyPrinterMapping);
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Uploading of `" + localPath + "` was failed", e);
    }
  }

  public @NotNull Path getRemoteGDBSTLPrettyPrinters() {
    return getClionResourcesPath().resolve("pretty_printers/gdb");
  }

  public @NotNull Path getRemoteQtPrettyPrinters() {
    return getClionResourcesPath().resolve("pretty_printers/qt");
  }

  private @NotNull Path getClionResourcesPath() {
    // The host id is flattened into one directory name, so "user@host:22" becomes "user@host_22"
    // and "a.b/c" becomes "a_b_c".
    return getTempDirectory()
      .resolve(getHostId().replace(":", "_").replace(".", "_").replace("/", "_"))
      .resolve(".clion.resources");
  }

  private void storeHash(@NotNull PathMappingSettings.PathMapping prettyPrinterMapping, @Nullable String hash) {
    // Without a hash no marker is written. prettyPrinterFilesExist also returns false for a null
    // hash, so the upload then runs on every call.
    if (hash == null) return;
    try {
      // The marker path is the local root joined with the hash and then mapped to remote, so the
      // marker sits inside the remote printer root.
      String remoteHashPath = prettyPrinterMapping.mapToRemote(Path.of(prettyPrinterMapping.getLocalRoot(), hash).toString());
      GeneralCommandLine command = new GeneralCommandLine("sh", "-c", "touch " + remoteHashPath);
      RemoteUtil.runRemoteProcess(command, myCredentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
    }
    catch (ExecutionException e) {
      // A failed touch is only logged; the next check will miss the marker and upload again.
      RemoteHostUtil.LOG.warn("Failed to store pretty-printers hash", e);
    }
  }

  private boolean prettyPrinterFilesExist(@NotNull PathMappingSettings.PathMapping prettyPrinterMapping,
                                          @Nullable String hash) throws IOException {
    if (hash == null) return false;
    try {
      File localPrettyPrintersRoot = new File(prettyPrinterMapping.getLocalRoot());

      List<File> localPrettyPrinterFiles = new ArrayList<>();
      // The marker is listed even though it is not a local file; only its remote existence is
      // tested.
      localPrettyPrinterFiles.add(new File(localPrettyPrintersRoot, hash));
      localPrettyPrinterFiles.addAll(
        FileUtil.fileTraverser(localPrettyPrintersRoot).filter(file -> file.isFile()).toList()
      );

      List<String> remotePrettyPrinterPaths = ContainerUtil.map(
        localPrettyPrinterFiles,
        file -> prettyPrinterMapping.mapToRemote(file.getAbsolutePath())
      );
      // Chains one test -e per path with &&, so the shell exits 0 only when every file exists. For
      // two files it reads test -e "/r/h" && test -e "/r/a.py".
      String tests = remotePrettyPrinterPaths.stream()
        .map(it -> "test -e \"" + it + "\"")
        .collect(Collectors.joining(" && "));

      GeneralCommandLine command = new GeneralCommandLine("sh", "-c", tests);
      ProcessOutput output = RemoteUtil.runRemoteProcess(command, myCredentials, CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT);
      return output.getExitCode() == 0;
    }
    catch (ExecutionException e) {
      RemoteHostUtil.LOG.warn("Failed to check if file exists: " + prettyPrinterMapping.getRemoteRoot(), e);
      // A failed check counts as missing, which leads to an upload.
      return false;
    }
  }

  private static void addPathMapping(@NotNull PathMapper pathMapper,
                                     @NotNull PathMappingSettings.PathMapping pathMapping) {
    // Unwraps the cache-lookup and wrapper layers to reach PathMappingSettings, the only mapper
    // type this method can modify.
    if (pathMapper instanceof PathMapperWithRemoteFSCacheLookup) {
      pathMapper = ((PathMapperWithRemoteFSCacheLookup)pathMapper).getDelegateMapper();
    }
    if (pathMapper instanceof PathMapperWrapper) {
      pathMapper = ((PathMapperWrapper)pathMapper).getOriginal();
    }
    if (pathMapper instanceof PathMappingSettings) {
      List<PathMappingSettings.PathMapping> original = ((PathMappingSettings)pathMapper).getPathMappings();
      ArrayList<PathMappingSettings.PathMapping> mappings = new ArrayList<>(original);
      // An equal mapping is not added twice, so repeated installs keep the list stable.
      if (!mappings.contains(pathMapping)) {
        mappings.add(pathMapping);
      }
      ((PathMappingSettings)pathMapper).setPathMappings(mappings);
    }
    else {
      // Any other mapper type is left unchanged, with a warning.
      RemoteHostUtil.LOG.warn("Cannot add path mapping " + pathMapping);
    }
  }

  /**
   * Used by RemoteFSCache. Download failures are logged as errors and become a null result instead
   * of an exception.
   */
  private class RemoteDownloader extends Downloader {

    @Override
    public Path downloadFile(@NotNull String remotePath, @NotNull String localRoot) {
      // The file is stored under localRoot in a subpath suggested from the remote path, not at
      // localRoot itself.
      localRoot = FileUtil.join(localRoot, RemoteUtil.suggestLocalPathName(remotePath));
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: resolve and cache: " + remotePath + " -> " + localRoot);
      }
      try {
        return syncToLocal(remotePath, localRoot, false).toPath();
      }
      catch (IOException e) {
        RemoteHostUtil.LOG.error("Download failed: " + remotePath, e);
        return null;
      }
    }

    @Override
    public Path downloadFolderWithResolvedSymlinks(@NotNull String remotePath, @NotNull String localRoot) {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("RemoteHost: downloadToLocalRoot: " + remotePath + " -> " + localRoot);
      }
      try {
        // Downloads straight into localRoot, then returns the subpath named after the remote path.
        return syncToLocal(remotePath, localRoot, true).toPath().resolve(RemoteUtil.suggestLocalPathName(remotePath));
      }
      catch (IOException e) {
        RemoteHostUtil.LOG.error("Download failed: " + remotePath, e);
        return null;
      }
    }
  }
}
