/*
 * Checks how the module map attribute service gives out serialization storage for a module map
 * root. A root with an ID gets a file attribute whose ID joins the prefix, the project's location
 * hash and the root ID with colons. Asking again with the same values gives back the same
 * attribute object. A root whose ID is null gets the None storage.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.search.PsiElementProcessor
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ModuleMapAttributeServiceTest {
  @Test
  fun eachPrefixProjectAndRootIdGetsOneAttributeAndRootsWithoutIdGetNoStorage(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("module.modulemap"), ""))!!
    // A header map root backed by the empty module.modulemap file; processChildren reports success
    // without visiting any children.
    val headersRoot = object : HeaderMapRoot(project) {
      override fun getUrl() = file.url
      override fun getVirtualFile() = file
      override fun getName() = file.name
      override fun processChildren(processor: PsiElementProcessor<PsiFileSystemItem>) = true
    }
    val service = ModuleMapAttributeService.getInstance()

    val storage = service.getSerializationAttributeStorage(ModuleMapRoot(headersRoot, "file:///usr/include:false"), "mm", file)
    storage as ModuleMapSerializationStorage.Attribute
    assertEquals("mm:${project.locationHash}:file:///usr/include:false", storage.attribute.id)
    assertSame(file, storage.file)
    // A new ModuleMapRoot with the same root, ID and prefix maps to the same attribute object, so
    // the attributes are cached by these values and not by root identity.
    val again = service.getSerializationAttributeStorage(ModuleMapRoot(headersRoot, "file:///usr/include:false"), "mm", file)
    assertSame(storage.attribute, (again as ModuleMapSerializationStorage.Attribute).attribute)

    assertSame(ModuleMapSerializationStorage.None, service.getSerializationAttributeStorage(ModuleMapRoot(headersRoot, null), "mm", file))
  }
}
