/*
 * Downloads one file from a Docker environment to a local directory. `downloadFile` builds the
 * local path and calls `downloadImpl`. That method starts a throwaway container from the
 * configured credentials, settings and volumes, has the agent stream the remote path out as a tar
 * archive, and unpacks the archive next to the target path. The container is always removed
 * afterwards. Any failure makes the download return null.
 */
package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.remote.DockerContainerSettings
import com.intellij.docker.remote.DockerCredentialsHolder
import com.intellij.docker.remoteRunRuntime.RemoteDockerApplicationRuntime
import com.intellij.docker.remoteRunRuntime.WrappedNotFoundException
import com.intellij.docker.utils.RemoteDockerRuntimeUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.cidr.system.TarUtil
import com.jetbrains.cidr.system.downloading.Downloader
import java.io.File
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

class DockerDownloader(
    private val credentialsHolder: DockerCredentialsHolder,
    private val containerSettings: DockerContainerSettings?,
    private val bindVolumes: List<DockerVolumeBinding>,
) : Downloader() {
    override fun downloadFile(remotePath: String, localRoot: String): Path? {
        // The local file name comes from the remote path, placed under `localRoot`.
        val localPath = FileUtil.join(localRoot, RemoteUtil.suggestLocalPathName(remotePath))
        try {
            return downloadImpl(remotePath, localPath)
        } catch (e: WrappedNotFoundException) {
            CidrDockerUtil.LOG.warn("File not found: $remotePath", e)
        } catch (e: Exception) {
            CidrDockerUtil.LOG.error("Download failed: $remotePath", e)
        }
        return null
    }

    /**
     * Folders are not handled separately, so the remote path is fetched like a single file.
     */
    override fun downloadFolderWithResolvedSymlinks(remotePath: String, localRoot: String): Path? {
        Logger.getInstance(DockerDownloader::class.java)
            .warn("DockerDownloader does not support folder download to local root")
        return downloadFile(remotePath, localRoot)
    }

    private fun downloadImpl(remotePath: String, localPath: String): Path? {
        val runtime = CidrDockerUtil.getDockerRuntime(credentialsHolder)
        // A throwaway container is started only to copy the file out of it
        val options =
            CidrDockerUtil.getConfig(credentialsHolder, containerSettings, runtime, bindVolumes, null)
                .withCommand("/bin/true")
        val applicationRuntime = RemoteDockerApplicationRuntime.create(runtime, options)
        val resultFile = File(localPath)
        // The download callback sets this flag, and it is read only after the download call
        // returns.
        val success = AtomicBoolean()
        try {
            RemoteDockerRuntimeUtil.download(
                applicationRuntime.agentContainer, remotePath, credentialsHolder.accountName
            ) { tarStream: File ->
                val decompressed = TarUtil.decompress(tarStream, resultFile.parentFile)
                success.set(decompressed)
            }
        } finally {
            // Runs even when the download throws, so no container or its volumes are left behind.
            applicationRuntime.removeContainerWithVolumes()
        }
        // Returns null when decompression reported failure, even though no exception was thrown.
        return if (success.get()) resultFile.toPath() else null
    }
}
