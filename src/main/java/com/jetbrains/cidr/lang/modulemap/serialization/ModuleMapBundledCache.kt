/*
 * Read-only, zip-backed cache of serialized module maps, keyed by the Xcode build version. Each
 * header search root maps to a directory named by its path relative to the Xcode application path.
 * Inside that directory, the serialized file is opened as a stream. Writing and save-progress
 * operations throw, and getFileForCacheBuilding gives the target path for producing the cache
 * externally.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.nullize
import com.jetbrains.cidr.CidrZipBackedCache
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.xcode.Xcode
import org.jetbrains.annotations.Nls
import java.io.File
import java.io.InputStream

class ModuleMapBundledCache : CidrZipBackedCache<HeadersSearchRoot, InputStream, Void>(FileUtil.join("ClangModuleMaps", Xcode.getBuildVersionString()),
                                                 "clang_module_maps_${Xcode.getBuildVersionString()}.zip", 3) {

  private val xcodeAppPath: String = Xcode.getApplicationContentsSubFilePath(null)

  /**
   * A root outside the Xcode path, or with no file, gives null. If substringAfter finds no match
   * it returns "", which nullize also turns into null.
   */
  public override fun getRelativePath(key: HeadersSearchRoot): String? =
    key.virtualFile?.path?.substringAfter(xcodeAppPath, "").nullize()

  override fun readValue(dir: VirtualFile, key: HeadersSearchRoot): InputStream? =
    dir.findFile(SERIALIZED_FILE_NAME)?.inputStream

  /**
   * The cache is only read at runtime, so writing is rejected.
   */
  override fun writeValue(dir: VirtualFile, project: Project, key: HeadersSearchRoot, value: Void) {
    throw UnsupportedOperationException()
  }

  @Nls
  override fun getSavingProgressTitle(): String {
    throw UnsupportedOperationException()
  }

  override val shouldBeTested: Boolean
    get() = Xcode.getVersionString() != "unknown"

  /**
   * Returns null for roots that have no relative path. Otherwise it gives
   * destinationCacheRoot/relativePath/module.map.serialized.
   */
  fun getFileForCacheBuilding(root: HeadersSearchRoot, destinationCacheRoot: File?): File? {
    val relativePath = getRelativePath(root)
    return if (relativePath != null) {
      File(destinationCacheRoot, FileUtil.join(relativePath, SERIALIZED_FILE_NAME))
    }
    else null
  }

  companion object {
    fun getInstance(): ModuleMapBundledCache =
      ApplicationManager.getApplication().getComponent(ModuleMapBundledCache::class.java) as ModuleMapBundledCache

    private const val SERIALIZED_FILE_NAME = "module.map.serialized"
  }
}
