/*
 * Checks the entity source that CidrCustomModuleRootsSerializer gives a module file. In a
 * directory-based project, the serializer reports the id "CIDR" and wraps the project's internal
 * file source in OCEntityDummyModuleSource instead of OCImportedModuleEntitySource.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.platform.workspace.jps.JpsProjectConfigLocation
import com.intellij.platform.workspace.jps.JpsProjectFileEntitySource
import com.intellij.platform.workspace.storage.url.StandInVirtualFileUrlManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class CidrCustomModuleRootsSerializerTest {
  @Test
  fun modulesOfTheCidrSerializerGetADummyParentSourceOverTheirModuleFile() {
    val urls = StandInVirtualFileUrlManager()
    val dir = urls.getOrCreateFromUrl("file:///p")
    val location = JpsProjectConfigLocation.DirectoryBased(dir, urls.getOrCreateFromUrl("file:///p/.idea"))
    val iml = urls.getOrCreateFromUrl("file:///p/.idea/app.iml")
    val internal = JpsProjectFileEntitySource.FileInDirectory(dir, location)
    val serializer = CidrCustomModuleRootsSerializer()

    // The third argument is null; the result depends only on the internal source passed in.
    val source = serializer.createEntitySource(iml, internal, null, urls)
    assertEquals("CIDR", serializer.id)
    assertEquals(OCEntityDummyModuleSource(internal), source)
    // The two wrapper types compare by value, as the next line shows, but a dummy source is never
    // equal to an imported one around the same internal source.
    assertNotEquals(OCImportedModuleEntitySource(internal), source)
    assertEquals(OCImportedModuleEntitySource(internal), OCImportedModuleEntitySource(internal))
  }
}
