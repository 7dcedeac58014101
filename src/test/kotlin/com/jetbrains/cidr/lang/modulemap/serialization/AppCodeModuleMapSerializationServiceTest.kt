/*
 * Checks how the project's AppCode serialization service fixes up module map packs read back from
 * storage. It also checks the sanity rule for packs stored by the cache-building service. Packs
 * are built from two empty maps: one with the global signature and one with the last platform's
 * universal signature. InvisibleModuleMap stands for maps left out for unused platforms, and
 * patching removes it. A pack is turned into an XcodeModuleMapPack only when it also holds a
 * universal map.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.impl.InvisibleModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapGlobalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.ModuleMapPackImpl
import com.jetbrains.cidr.lang.modulemap.symbols.impl.NoModuleMapPack
import com.jetbrains.cidr.lang.modulemap.symbols.impl.XcodeModuleMapPack
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AppCodeModuleMapSerializationServiceTest {
  private val global = ModuleMapImpl(emptyList(), ModuleMapGlobalSignature)
  /**
   * values.last() picks one platform; its universal signature marks the map as a per-platform
   * universal one.
   */
  private val universal = ModuleMapImpl(emptyList(), AppCodeModuleMapApplePlatformType.values.last().universalSignature)

  @Test
  fun `the project's service drops the maps left out for unused platforms from packs read back`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val service = ModuleMapSerializationService.getInstance(project) as AppCodeModuleMapSerializationService

    // The invisible entry is dropped and, since a universal map remains, the result is an
    // XcodeModuleMapPack holding the global and universal maps in their order.
    val bundled = service.patchDeserializedPack(ModuleMapPackImpl(listOf(global, InvisibleModuleMap, universal)))
    assertTrue(bundled is XcodeModuleMapPack)
    assertEquals(listOf(global, universal), bundled.moduleMapsUnsafe)

    // Without a universal map the pack stays a ModuleMapPackImpl, holding just the global map.
    val plain = service.patchDeserializedPack(ModuleMapPackImpl(listOf(global, InvisibleModuleMap)))
    assertTrue(plain is ModuleMapPackImpl)
    assertEquals(listOf(global), plain.moduleMapsUnsafe)

    val untouched = ModuleMapPackImpl(listOf(global))
    // A pack with nothing to drop comes back as the same instance, and so does NoModuleMapPack.
    assertSame(untouched, service.patchDeserializedPack(untouched))
    assertSame(NoModuleMapPack, service.patchDeserializedPack(NoModuleMapPack))
  }

  @Test
  fun `a bundled pack holds one global map and universal ones, and is stored under hash -1`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pointer = VirtualFilePointerManager.getInstance().create(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, Disposable {}, null)
    val headersRoot = IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.USER)
    // A global map plus a universal one, stored under hash -1, passes; so does an empty
    // NoModuleMapPack under the same hash.
    AppCodeCacheBuildingSerializationService.assertPackIsSane(
      ModuleMapSerializationPack(ModuleMapPackImpl(listOf(global, universal)), headersRoot, emptyList(), emptyList(), -1L, true))
    AppCodeCacheBuildingSerializationService.assertPackIsSane(
      ModuleMapSerializationPack(NoModuleMapPack, headersRoot, emptyList(), emptyList(), -1L, true))

    // Universal maps with no global map fail the assertion.
    assertThrows(AssertionError::class.java) {
      AppCodeCacheBuildingSerializationService.assertPackIsSane(
        ModuleMapSerializationPack(ModuleMapPackImpl(listOf(universal)), headersRoot, emptyList(), emptyList(), -1L, true))
    }
    // A pack under any hash other than -1, here 42, also fails.
    assertThrows(AssertionError::class.java) {
      AppCodeCacheBuildingSerializationService.assertPackIsSane(
        ModuleMapSerializationPack(ModuleMapPackImpl(listOf(global)), headersRoot, emptyList(), emptyList(), 42L, true))
    }
  }
}
