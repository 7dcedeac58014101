/*
 * Uploads a project's sources to remote hosts that use SFTP deployment, and uses a marker file in
 * the mapped remote project directory to record that an upload already happened. syncToHosts
 * filters the environments, registers excluded paths and checks for the marker. For each host
 * without a marker it starts an asynchronous upload in a project-scoped coroutine scope, and that
 * upload touches the marker when it finishes. After the loop, it subscribes the collected host ids
 * and then blocks on every pending upload.
 */
package com.jetbrains.cidr.system

import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.RemoteCredentials
import com.intellij.util.getApplication
import com.intellij.util.PathMapper
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.system.OS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.toolchains.wsl.CidrWSLHost
import java.io.IOException
import java.util.concurrent.CompletionException
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.future.await

@Suppress("DEPRECATION")
object RemoteProjectUtil {
  /**
   * The file name is joined to the remote project path; if it exists there, the project is treated
   * as already uploaded.
   */
  const val SOURCE_UPLOAD_MARKER = ".clion.source.upload.marker"

  /**
   * Uploads [project] to the given remote hosts if it's not already uploaded there.
   * Also registers the excluded paths and subscribes the hosts for uploading.
   */
  @RequiresBackgroundThread
  @JvmOverloads
  @JvmStatic
  @Throws(ExecutionException::class)
  fun syncToHosts(remoteEnvs: List<CPPEnvironment>,
                  project: Project,
                  projectDir : String,
                  excludeList : List<String>,
                  isFullUpload : Boolean = false) {
    // Without the RemoteDeployment service, the method returns silently, with nothing uploaded or
    // subscribed.
    val remoteDeployment = getApplication().getService(RemoteDeployment::class.java) ?: return
    if (RemoteHostUtil.LOG.isDebugEnabled) {
      RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: upload project to ${remoteEnvs.size} hosts")
    }

    // Uploads run in parallel; all of them are awaited below.
    val uploads = ArrayList<Future<Unit>>(remoteEnvs.size)

    // This registry flag defaults to false; when set, every host's cache is invalidated before any
    // marker check runs.
    if (Registry.`is`("clion.remote.resync.system.cache", false))
      remoteEnvs.forEach { it.hostMachine.invalidateCache() }

    // The first ExecutionException (or failed upload) is kept and later ones are attached as
    // suppressed, so one failing host does not stop the others; it is rethrown only after every
    // upload has been awaited.
    var ex: ExecutionException? = null
    val hosts = HashSet<String>(remoteEnvs.size)
    for (remoteEnv in remoteEnvs) {
      val host = remoteEnv.hostMachine
      assert(host.isRemote)

      // WSL hosts are skipped before hosts.add, so they are never subscribed for uploading.
      if (host is CidrWSLHost) {
        continue
      }

      val hostId = host.hostId

      // Hosts without SFTP deployment config, credentials or a path mapper are skipped in the same
      // way and are also left out of the subscription.
      if (!remoteDeployment.isDeploymentConfigSFTP(hostId)) continue

      val credentials = RemoteUtil.getCredentials(host)
      if (credentials == null) continue
      val hostOS = host.os

      val remoteMapper = RemoteDeploymentHelper.getPathMapper(hostId, project, projectDir) ?: continue

      try {
        remoteDeployment.addExcludedPaths(hostId, project, excludeList)

        val uploaded = isRemoteProjectUploaded(hostOS, credentials, projectDir, remoteMapper)
        if (RemoteHostUtil.LOG.isDebugEnabled) {
          RemoteHostUtil.LOG.debug("RemoteDeploymentHelper: project is uploaded: $uploaded")
        }
        if (!uploaded) {
          val remoteProjectUtilScopeService = project.service<RemoteProjectUtilScopeService>()
          // The marker is touched only after the upload future completes, so a failed upload
          // leaves no marker and the next sync tries again.
          val uploadFuture =  remoteProjectUtilScopeService.coroutineScope.async(Dispatchers.IO) {
            remoteDeployment.upload(hostId, project, isFullUpload).await()
            markRemoteProjectAsUploaded(hostOS, credentials, projectDir, remoteMapper)
          }
          uploads.add(uploadFuture.asCompletableFuture())
        }
      } catch (e: ExecutionException) {
        if (ex == null) {
          ex = e
        }
        else {
          ex.addSuppressed(e)
        }
      }
      // The host is added even when its try block threw, so hosts that failed the check or
      // registration are still subscribed.
      hosts.add(hostId)
    }

    // Subscription happens before any upload is awaited.
    remoteDeployment.subscribeForUploading(project, hosts)

    for (upload in uploads) {
      try {
        RemoteDeploymentHelper.waitForTransferOperation(upload)
      } catch (e: IOException) {
        if (ex == null) {
          ex = ExecutionException(e)
        }
        else {
          ex.addSuppressed(e)
        }
      }
    }
    if (ex != null) {
      throw ex
    }
  }

  @Throws(ExecutionException::class)
  private fun isRemoteProjectUploaded(hostOS: OS, credentials: RemoteCredentials, projectDir: String, pathMapper: PathMapper?): Boolean {
    // A null mapper counts as not uploaded.
    if (pathMapper == null) return false
    val remotePath = pathMapper.convertToRemote(projectDir)
    // For example, a projectDir mapped to /home/u/proj gives
    // /home/u/proj/.clion.source.upload.marker.
    val markerPath = "$remotePath/$SOURCE_UPLOAD_MARKER"
    return RemoteUtil.fileExists(hostOS, credentials, markerPath)
  }

  private fun markRemoteProjectAsUploaded(hostOS: OS, credentials: RemoteCredentials, projectDir: String, pathMapper: PathMapper) {
    val remotePath = pathMapper.convertToRemote(projectDir)
    val markerPath = "$remotePath/$SOURCE_UPLOAD_MARKER"
    try {
      RemoteUtil.touch(hostOS, credentials, markerPath)
    }
    catch (e: ExecutionException) {
      // Rethrown unchecked because this runs inside the async block, where it fails that upload's
      // future.
      throw CompletionException(e)
    }
  }
}
