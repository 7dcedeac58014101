/*
 * Presents a Docker image as a HostMachine: killing, listing and destroying processes and
 * resolving local paths go to the local host, while commands run in containers built from the
 * credentials holder and container settings. Lazily built state forms a chain: the temp directory
 * feeds the volume bindings, which feed the path mapper, which together with the RemoteFSCache
 * backs getPathMapper, the process builders and runProcess. The mapper joins the fixed mounts with
 * user volume bindings and binds parsed from the run CLI options, so local paths become container
 * paths. On macOS, setupPrettyPrinters copies the bundled GDB pretty printers into a temp
 * directory that is mounted into the container.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.remote.DockerContainerSettings
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.docker.remote.run.common.VolumesBuilder
import com.intellij.docker.remote.run.runtime.DockerExecProcess
import com.intellij.docker.utils.DockerUtils
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.PathMapper
import com.intellij.util.PathMappingSettings
import com.intellij.util.io.generateRandomPath
import com.jetbrains.cidr.NamedPipe
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager
import com.jetbrains.cidr.system.CidrProcessBuilder
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost
import com.jetbrains.cidr.system.MappedHost
import com.jetbrains.cidr.system.PathMapperWithRemoteFSCacheLookup
import com.jetbrains.cidr.system.RemoteFSCache
import com.jetbrains.cidr.system.RemoteUnixPipe
import com.jetbrains.cidr.toolchains.OSType
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class DockerHost(
  internal val credentialsHolder: DockerCredentialsHolder,
  internal val containerSettings: DockerContainerSettings?,
  projectDir : File?
) : HostMachine, MappedHost {

  private val localHost = LocalHost.INSTANCE

  override fun destroyProcess(processHandler: BaseProcessHandler<*>) {
    this.localHost.destroyProcess(processHandler)
  }

  override fun getProcessList(): List<ProcessInfo> {
    return this.localHost.getProcessList()
  }

  override fun hasRemoteFS(): Boolean {
    return this.localHost.hasRemoteFS()
  }

  override fun killProcessTree(processHandler: BaseProcessHandler<*>) {
    this.localHost.killProcessTree(processHandler)
  }


  override fun resolvePath(file: File): File {
    return this.localHost.resolvePath(file)
  }

  override fun resolvePath(path: Path): File {
    return this.localHost.resolvePath(path)
  }

  /**
   * Subdirectory of the IDE temp dir chosen per credentials holder and created on first access; it
   * is mounted at /tmp/misc, so files made here, such as the pipes from openNamedPipe, are visible
   * inside the container.
   */
  private val tmpDir: Path by lazy {
    CidrDockerUtil.suggestPath(FileUtil.getTempDirectory(), SUBDIR_NAME, credentialsHolder).also {
      FileUtil.createDirectory(it.toFile())
    }
  }

  private val tmpDirectory get() = tmpDir

  /**
   * The temp dir and the pretty-printers directory are always mounted. The project is mounted at
   * /tmp/<name> when the registry flag forces it or no writable user binding covers it. Example:
   * project /home/u/proj with a writable binding of /home/u means no extra mount.
   */
  internal val bindVolumes: List<DockerVolumeBinding> by lazy {
    val volumesBuilder = VolumesBuilder.builder()
    volumesBuilder.addBoundVolume("/tmp/misc", tmpDirectory.toString())

    if (projectDir != null && (Registry.`is`("clion.docker.force.project.mount") || !volumeBindingsContainProjectDir(projectDir))) {
      volumesBuilder.addBoundVolume("/tmp/${projectDir.name}", projectDir.absolutePath)
    }

    // Created if missing so the bound host path exists even before setupPrettyPrinters has copied
    // anything into it.
    val localPrettyPrintersPath = getLocalPrettyPrintersDirectory()
    if (!Files.exists(localPrettyPrintersPath)) {
      FileUtil.createDirectory(localPrettyPrintersPath.toFile())
    }
    volumesBuilder.addBoundVolume(containerPrettyPrintersMount, localPrettyPrintersPath.toString(), true)

    volumesBuilder.build().asList()
  }

  /**
   * False when container options are disabled or there are no settings. Read-only bindings never
   * count, and both paths are canonicalized before the prefix check.
   */
  private fun volumeBindingsContainProjectDir(projectDir: File): Boolean {
    if (!CidrDockerUtil.isContainerOptionsEnabled()) return false
    val settings = containerSettings ?: return false
    val projectPath = FileUtil.toCanonicalPath(projectDir.absolutePath, true)
    return settings.volumeBindings.any {
      if (it.isReadOnly) return@any false

      val hostPath = convertToLocalPathIfNeeded(it.hostPath)
      val bindingPath = FileUtil.toCanonicalPath(hostPath, true)
      FileUtil.startsWith(projectPath, bindingPath)
    }
  }

  internal fun convertToLocalPathIfNeeded(hostPath : String): String {
    // Only on Windows and only for paths starting with "/", which are treated as Docker machine VM
    // paths and converted through the Docker cloud configuration found by account name. Null,
    // meaning keep the path, when no server or configuration is found.
    fun convertDockerMachine(hostPath: String): String? {
      if (!SystemInfo.isWindows || !hostPath.startsWith("/")) return null

      val remoteServer = RemoteServersManager.getInstance().findByName(credentialsHolder.accountName, DockerCloudType.getInstance()) ?: return null
      val cloudConfiguration = remoteServer.configuration as DockerCloudConfiguration? ?: return null
      return DockerUtils.convertDockerMachinePathToLocalPath(cloudConfiguration, hostPath)
    }

    // Convert from Docker machine VM path to Windows path, if required
    // Otherwise, keep as is
    return convertDockerMachine(hostPath) ?: hostPath
  }

  /**
   * On Windows the OS-agnostic check accepts both drive and slash-rooted paths. Bindings whose
   * host path fails this check, such as named volumes, are left out of the mapper.
   */
  internal fun isPathOnHost(hostPath: String) : Boolean {
    return if (SystemInfo.isWindows) OSAgnosticPathUtil.isAbsolute(hostPath)
      else FileUtil.isAbsolute(hostPath)
  }

  /**
   * Mappings are added in order: fixed mounts, user volume bindings, then binds parsed from the
   * run CLI options. The bundled pretty printers come last, as a fallback.
   */
  private val mapper: PathMapper by lazy {
    val mapping = PathMappingSettings(
      bindVolumes.map { PathMappingSettings.PathMapping(it.hostPath, it.containerPath) }
    )

    if (CidrDockerUtil.isContainerOptionsEnabled()) {
      containerSettings?.volumeBindings?.filter { isPathOnHost(it.hostPath) }?.forEach {
        mapping.add(PathMappingSettings.PathMapping(convertToLocalPathIfNeeded(it.hostPath), it.containerPath))
      }

      val dockerRuntime = CidrDockerUtil.getDockerRuntime(credentialsHolder)
      // The parsed command is closeable, so use releases it after its binds are read.
      containerSettings?.runCliOptions?.let { CidrDockerUtil.tryParseContainerCmd(dockerRuntime, it) }?.use { parsed ->
        parsed.hostConfig?.binds?.filter { isPathOnHost(it.path) }?.forEach {
          mapping.add(PathMappingSettings.PathMapping(convertToLocalPathIfNeeded(it.path), it.volume.path))
        }
      }
    }

    val bundledGDBSTLPrettyPrinters = CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().toString()

    // On macOS the mount source is the temp copy, so the bundled path is not covered yet and gets
    // its own mapping to the same container mount. Elsewhere the bundled directory is already the
    // mount source, and this step is skipped.
    if (!mapping.canReplaceLocal(bundledGDBSTLPrettyPrinters)) {
      mapping.add(PathMappingSettings.PathMapping(bundledGDBSTLPrettyPrinters, containerPrettyPrintersMount))
    }

    mapping

  }

  private fun getLocalPrettyPrintersDirectory(): Path {
    // On macOS the pretty printers are copied to a temporary directory instead of using the bundled ones.
    return if (useTemporaryDirectoryForPrettyPrinters) {
      Path.of(FileUtil.getTempDirectory()).resolve(".clion-pretty-printers").resolve("gdb")
    } else {
      CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().toPath()
    }
  }

  /**
   * Does nothing when the local directory is the bundled one, which is the non-macOS case.
   * Otherwise it deletes the top-level entries of the copy and copies the bundled printers again,
   * so removed files do not linger.
   */
  fun setupPrettyPrinters() {
    val localPrettyPrintersDirectory = getLocalPrettyPrintersDirectory()
    if (localPrettyPrintersDirectory == CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters().toPath()) {
      return
    }

    // Serialize the setup of pretty printers
    synchronized(DockerHelper.getInstance()) {
      if (Files.exists(localPrettyPrintersDirectory)) {
        Files.walk(localPrettyPrintersDirectory, 1).use { stream ->
          stream.forEach {
            if (it != localPrettyPrintersDirectory) FileUtil.deleteRecursively(it)
          }
        }
      }
      FileUtil.copyDir(CidrDebuggerPathManager.getBundledGDBSTLPrettyPrinters(), localPrettyPrintersDirectory.toFile())
    }
  }

  override fun getOSType(): OSType {
    // Docker containers are always treated as Linux.
    return OSType.LINUX
  }

  override fun isRemote(): Boolean {
    return true
  }

  override fun getName(): String {
    return "Docker (" + this.credentialsHolder.imageName + ")"
  }

  /**
   * Built from the account and image, so two hosts with the same pair share an ID.
   */
  override fun getHostId(): String {
    return "Docker null " + this.credentialsHolder.accountName + "-" + this.credentialsHolder.imageName
  }

  /**
   * The signal is sent by running kill inside the container through the main process's runtime,
   * and kill's exit code is returned. Returns -1, after logging an error, when the process is not
   * a DockerExecProcess.
   */
  override fun sendSignal(pid: Int, signalName: String, mainProcess: Process): Int {
    if (mainProcess !is DockerExecProcess) {
      val logger = Logger.getInstance(
        DockerHost::class.java
      )
      logger.error("Cannot cast init process to DockerExecProcess")
      return -1
    }
    val runtime = mainProcess.applicationRuntime
    val output = runtime.exec("kill", "-s", signalName, pid.toString())
    return output.exitCode
  }

  /**
   * Without a main process there is no container runtime to run kill in.
   */
  override fun sendSignal(pid: Int, signalName: String): Int {
    throw UnsupportedOperationException()
  }

  /**
   * The validity check runs on first access, so any call that reaches fsCache can throw
   * ExecutionException, including getPathMapper and everything that uses it. The cache directory
   * is per credentials under the IDE system path.
   */
  private val fsCache : RemoteFSCache by lazy {
    if (!CidrDockerUtil.isValid(credentialsHolder)) throw ExecutionException(CidrDockerBundle.message("dialog.message.docker.configuration.is.not.valid"))

    val remoteFSCacheDirectory = CidrDockerUtil.suggestPath(PathManager.getSystemPath(), ".docker", credentialsHolder).toFile()
    RemoteFSCache(remoteFSCacheDirectory, mapper, DockerDownloader(credentialsHolder, containerSettings, bindVolumes), this)
  }

  override fun invalidateCache() {
    fsCache.invalidateCache()
  }

  override fun markCacheInvalid() {
    fsCache.markInvalidated()
  }

  override fun resolveAndCache(paths: List<String>): List<String> {
    return fsCache.resolveAndCache(paths)
  }

  override fun createProcessBuilder(): CidrProcessBuilder {
    // Builders get the cache-backed pathMapper, not the bare mapper.
    return DockerProcessBuilder(this.credentialsHolder, this.containerSettings, bindVolumes, pathMapper)
  }

  override fun runProcess(cl: GeneralCommandLine, indicator: ProgressIndicator?, timeout: Int): ProcessOutput {
    // Cancellation is checked before anything starts. The advanced setting sends short commands to
    // the DockerExecutor service, and otherwise the MappedHost default is used.
    indicator?.checkCanceled()
    if (AdvancedSettings.getBoolean("clion.docker.use.exec.for.short-lived.processes")) {
      return service<DockerExecutor>().exec(
        credentialsHolder,
        bindVolumes,
        pathMapper,
        containerSettings,
        cl
      )
    }

    return super<MappedHost>.runProcess(cl, indicator, timeout)
  }

  override fun openNamedPipe(): NamedPipe {
    // A random path in the temp dir, converted to its container path, which works because the temp
    // dir is mounted at /tmp/misc.
    val pipeName = pathMapper.convertToRemote(generateRandomPath(this.tempDirectory).toString())
    return RemoteUnixPipe(this, pipeName)
  }

  override fun getPathMapper(): PathMapper {
    // A new wrapper on each call, over the shared lazy mapper and cache.
    return PathMapperWithRemoteFSCacheLookup(mapper, fsCache)
  }

  override fun getTempDirectory() : Path {
    return tmpDirectory
  }

  override fun createTempDirectory(prefix: String, suffix: String?): Path {
    // A null suffix counts as empty. It is appended to the prefix because the directory is named
    // from that combined string alone.
    return Files.createTempDirectory(tempDirectory, prefix + (suffix ?: ""))
  }

  override fun getPath(first: String, vararg more: String): Path {
    // Each segment is converted from a container path to a local path separately before the
    // segments are joined.
    return Paths.get(pathMapper.convertToLocal(first), *more.map { pathMapper.convertToLocal(it) }.toTypedArray())
  }

  override fun toCanonicalPath(paths: List<String>, resolveSymlink: Boolean): Array<String> {
    // Canonicalization and symlink resolution are delegated to the remote FS cache.
    return fsCache.toCanonicalPathAndResolveSymlink(paths)
  }

  companion object {
    private const val SUBDIR_NAME = "clion_docker_tmp"
    private const val containerPrettyPrintersMount = "/.clion-stl-pretty-printers"

    /**
     * Evaluated once when the companion object is initialized.
     */
    private val useTemporaryDirectoryForPrettyPrinters = SystemInfo.isMac
  }

}
