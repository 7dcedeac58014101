/*
 * Checks AppleProductType.fromSpecs. From a list of specification dictionaries it keeps only those
 * whose Type is ProductType, indexes them by Identifier, and links each one to the type named by
 * its BasedOn. A derived type takes what it lacks from its base.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.jetbrains.cidr.xcode.Dictionary
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppleProductTypeTest {
  /**
   * Builds a ProductType dictionary; the entries are added after the Type key.
   */
  private fun spec(vararg entries: Pair<String, Any>) = Dictionary(mapOf("Type" to "ProductType", *entries))

  @Test
  fun `product types link to their bases, which supply what they lack`() {
    val injection = Dictionary(mapOf("BuildPhase" to "PBXCopyFilesBuildPhase"))
    // The derived spec comes before its base, and one spec names a base that does not exist, so
    // linking cannot depend on order. The FileType entry is ignored, which leaves 3 types.
    val types = AppleProductType.fromSpecs(listOf(
      spec("Identifier" to "com.example.watch-app", "BasedOn" to "com.apple.product-type.application"),
      spec("Identifier" to "com.apple.product-type.application", "IconNamePrefix" to "TargetApp",
           "BuildPhaseInjectionsWhenEmbedding" to listOf(injection)),
      spec("Identifier" to "com.apple.product-type.library.static", "BasedOn" to "com.example.missing"),
      Dictionary(mapOf("Type" to "FileType", "Identifier" to "sourcecode.c.c"))))

    val watchApp = types["com.example.watch-app"]!!
    assertEquals("com.apple.product-type.application", watchApp.baseType!!.identifier)
    // iconNamePrefix is not taken from the base. isExecutable and buildPhaseInjections are.
    assertNull(watchApp.iconNamePrefix)
    assertTrue(watchApp.isExecutable)
    assertEquals(listOf(injection), watchApp.buildPhaseInjections)
    assertFalse(types["com.apple.product-type.library.static"]!!.isExecutable)
    // A BasedOn naming an unknown identifier leaves baseType null instead of failing the load.
    assertNull(types["com.apple.product-type.library.static"]!!.baseType)
    assertEquals(3, types.size)
  }
}
