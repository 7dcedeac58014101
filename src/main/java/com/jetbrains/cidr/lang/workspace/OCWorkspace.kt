/*
 * Defines the project-level store of resolve configurations, grouped by client key, and the
 * editable model through which a client changes its set. A caller gets a ModifiableModel for a
 * client key, optionally cleared, adds or removes configurations through it, and applies it with
 * commit, which expects the write lock, or with the suspending commitAndContribute. Readers query
 * the committed configurations by client key, id or source file, and watch modificationTrackers
 * for changes. The instance is found as a project service, with a project component as fallback.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

interface OCWorkspace : Disposable {
  interface ModifiableModel : Disposable {
    fun setClientVersion(version: Int)

    val interner: OCWorkspaceInterner

    val configurations: List<OCResolveConfiguration.ModifiableModel>
    fun getConfigurationById(@NonNls id: String): OCResolveConfiguration.ModifiableModel?

    @Throws(ProcessCanceledException::class)
    fun addConfiguration(
      @NonNls id: String,
      @Nls name: String,
      variant: OCVariant? = null
    ): OCResolveConfiguration.ModifiableModel =
      addConfiguration(id, name, variant, OCResolveConfiguration.DEFAULT_FILE_SEPARATORS)

    /**
     * Implementations supply this overload; the three-argument form above forwards here with
     * OCResolveConfiguration.DEFAULT_FILE_SEPARATORS.
     */
    @Throws(ProcessCanceledException::class)
    fun addConfiguration(
      @NonNls id: String,
      @Nls name: String,
      variant: OCVariant?,
      fileSeparators: CidrFileSeparators
    ): OCResolveConfiguration.ModifiableModel
    fun removeConfiguration(configuration: OCResolveConfiguration.ModifiableModel)

    fun clear()

    @Throws(ProcessCanceledException::class)
    fun preCommit()

    /**
     * With generateAssertion = false, no runtime check is added that the write lock is held, so
     * callers must take it themselves.
     */
    @RequiresWriteLock(generateAssertion = false)
    fun commit(): Boolean

    @Throws(ProcessCanceledException::class)
    @ApiStatus.Experimental
    suspend fun commitAndContribute(): Boolean
  }

  val configurations: List<OCResolveConfiguration>

  fun getClientVersion(@NonNls clientKey: String): Int

  fun getConfigurations(@NonNls clientKey: String): List<OCResolveConfiguration>
  fun getConfigurationsForFile(sourceFile: VirtualFile): List<OCResolveConfiguration>
  /**
   * Same lookup as the overload above, keyed by the file's URL instead of a VirtualFile.
   */
  fun getConfigurationsForFile(@NlsSafe sourceFileUrl: String): List<OCResolveConfiguration>
  fun getConfigurationById(@NonNls id: String): OCResolveConfiguration?

  @Throws(ProcessCanceledException::class)
  fun getModifiableModel(@NonNls clientKey: String): ModifiableModel = getModifiableModel(clientKey, false)

  /**
   * The single-argument overload calls this with clear = false.
   */
  @Throws(ProcessCanceledException::class)
  fun getModifiableModel(@NonNls clientKey: String, clear: Boolean): ModifiableModel

  val modificationTrackers: OCWorkspaceModificationTrackers

  companion object {
    @NonNls
    const val LEGACY_CLIENT_KEY: String = "Legacy"

    @JvmStatic
    fun getInstance(project: Project): OCWorkspace =
      project.getService(OCWorkspace::class.java) ?: project.getComponent(OCWorkspace::class.java)
  }
}
