/*
 * Copies a directory out of a Docker image to a local path. It builds a runtime from the image
 * with /bin/true as its command, then calls downloadDirectoryAndRemove with the remote path, the
 * local directory and the account name. The Downloader entry point wraps the throwing variant.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime
import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteServer.util.ServerRuntimeException
import com.jetbrains.cidr.system.Downloader
import java.io.File
import java.io.IOException

class DockerDownloader(
  private val credentialsHolder: DockerCredentialsHolder,
) : Downloader {
  override fun download(remotePath: String, localPath: String, progressIndicator: ProgressIndicator): Boolean {
    try {
      return download(remotePath, localPath)
    } catch (e: Exception) {
      // Any exception, declared or not, is logged as an error and turned into false.
      CidrDockerUtil.LOG.error("Download failed: $remotePath", e)
    }
    return false
  }

  @Throws(ExecutionException::class, IOException::class, ServerRuntimeException::class)
  fun download(remotePath: String, localPath: String): Boolean {
    val dockerRuntime = CidrDockerUtil.getDockerRuntime(credentialsHolder)
    val config = DockerAgentDeploymentConfigImpl(credentialsHolder.imageName, emptyArray<DockerVolumeBinding>())
    val runtime = RemoteDockerApplicationRuntime.create(dockerRuntime, config.withCommand("/bin/true"))
    val localDir = File(localPath)
    runtime.downloadDirectoryAndRemove(remotePath, localDir, null, credentialsHolder.accountName)
    // True whenever localPath exists afterwards, including when it already existed before the
    // call.
    return localDir.exists()
  }
}
