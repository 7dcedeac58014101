/*
 * Copies one path out of a Docker image by starting a short-lived container with the configured
 * volume bindings, downloading that path through the runtime utility, and then removing the
 * container. downloadFile builds the local target, delegates to downloadImpl, and turns any
 * failure into a logged null result. Folder requests go through the same file path.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.remote.DockerContainerSettings
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime
import com.intellij.docker.remoteRunRuntime.WrappedNotFoundException
import com.intellij.docker.utils.RemoteDockerRuntimeUtil
import com.intellij.execution.ExecutionException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.remoteServer.util.ServerRuntimeException
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.cidr.system.downloading.Downloader

import java.io.File
import java.io.IOException
import java.nio.file.Path

/**
 * Temporarily runs the image named in the credentials holder and downloads the required file from it.
 */
class DockerDownloader(private val credentialsHolder: DockerCredentialsHolder, private val containerSettings: DockerContainerSettings?) : Downloader() {
    override fun downloadFile(remotePath: String, localRoot: String): Path? {
        // The target is localRoot joined with a name derived from remotePath, so a given remote
        // path always lands at the same local location.
        val downloadLocation = FileUtil.join(localRoot, RemoteUtil.suggestLocalPathName(remotePath))
        try {
            return downloadImpl(remotePath, downloadLocation)
        } catch (e: WrappedNotFoundException) {
            CidrDockerUtil.LOG.warn("File not found: $remotePath", e)
        } catch (e: Exception) {
            CidrDockerUtil.LOG.error("Download failed: $remotePath", e)
        }
        return null
    }

    override fun downloadFolderWithResolvedSymlinks(remotePath: String, localRoot: String): Path? {
        val logger = Logger.getInstance(DockerDownloader::class.java)
        logger.warn("DockerDownloader does not support folder download to local root")
        // No separate folder handling exists. The request takes the file path, whose copy step is
        // recursive.
        return downloadFile(remotePath, localRoot)
    }

    @Throws(ExecutionException::class, IOException::class, ServerRuntimeException::class)
    private fun downloadImpl(remotePath: String, localPath: String): Path {
        val dockerRuntime = CidrDockerUtil.getDockerRuntime(credentialsHolder)
        // The container runs /bin/true, so it does no work of its own and serves only as a source
        // to copy from. The empty binding array is replaced by the settings' bindings, or by null
        // when there are no settings.
        val deploymentConfig = DockerAgentDeploymentConfigImpl(credentialsHolder.imageName, arrayOf<DockerVolumeBinding>())
                .withCommand("/bin/true")
                .withVolumeBindings(containerSettings?.getVolumeBindings()?.toTypedArray())
        val runtime = RemoteDockerApplicationRuntime.create(dockerRuntime, deploymentConfig)

        val localFilePath = File(localPath)
        try {
            val agentContainer = runtime.agentContainer
            val accountName = credentialsHolder.accountName
            // copyRecursively does not overwrite by default, so it is asked to, and a copy left by an
            // earlier download is replaced.
            RemoteDockerRuntimeUtil.download(agentContainer, remotePath, accountName) { localFile -> localFile.copyRecursively(localFilePath, overwrite = true) }
        } finally {
            // This runs in finally, so the container and its volumes are removed even when the
            // download throws.
            runtime.removeContainerWithVolumes()
        }
        return localFilePath.toPath()
    }
}
