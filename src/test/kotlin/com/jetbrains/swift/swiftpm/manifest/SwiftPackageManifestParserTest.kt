/*
 * Checks that manifest JSON is parsed in two layouts. The version 5 parser reads single-key
 * objects for dependencies, product types and providers, while the 4.2 parser reads flat name/type
 * fields. Malformed text must fail with the text in the message. A further test checks that a
 * manifest is found from either its package folder or the file itself.
 */
package com.jetbrains.swift.swiftpm.manifest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SwiftPackageManifestParserTest {
  @Test
  fun `swift 5 dump-package output`() {
    val json = """
      {"name": "Tool", "pkgConfig": null,
       "providers": [{"apt": [["libfoo-dev", "libbar-dev"]]}],
       "dependencies": [{"url": "https://example.org/lib.git"}],
       "products": [{"name": "tool", "type": {"executable": null}, "targets": ["Tool"]},
                    {"name": "Core", "type": {"library": ["automatic"]}, "targets": ["Core"]}],
       "targets": [
         {"name": "Tool", "type": "regular", "path": null, "providers": null, "sources": null, "exclude": [],
          "dependencies": [{"byName": ["Core", null]}, {"product": ["Lib", "lib"]}]},
         {"name": "ToolTests", "type": "test", "path": "Tests/ToolTests", "providers": null, "sources": null, "exclude": [],
          "dependencies": [{"target": ["Tool", null]}]}
       ]}
    """.trimIndent()
    // The cast passing shows that version 5.3 is served by the version 5 parser.
    val pkg = SwiftPackageManifest.getParser(SwiftPackageManifest.Version.V5dot3).fromJson(json) as SwiftPackageManifestV5.Package

    assertEquals("Tool", pkg.name)
    // Destructuring relies on the targets keeping the order of the JSON array.
    val (tool, tests) = pkg.targets
    assertFalse(tool.isTest)
    // In version 5, the single key of each dependency object names the kind, and the first element
    // of its array gives the name. The second element, null or a package, does not become part of
    // the name.
    assertEquals(listOf("Core" to SwiftPackageManifestV5.TargetDependency.Kind.byName, "Lib" to SwiftPackageManifestV5.TargetDependency.Kind.product),
                 tool.dependencies.map { it.name to it.kind })
    assertTrue(tests.isTest)
    assertEquals("Tests/ToolTests", tests.path)
    // A product type of {"executable": null} marks an executable and {"library": [...]} marks a
    // library; each one is expected to set only its own flag.
    assertEquals(listOf(true to false, false to true), pkg.products!!.map { it.isExecutable to it.isLibrary })
    // The apt packages are nested one array deep in the JSON, yet they come out as one flat list
    // of names.
    val provider = pkg.providers!!.single()
    assertEquals(SwiftPackageManifest.SystemPackageKind.APT, provider.kind)
    assertEquals(listOf("libfoo-dev", "libbar-dev"), provider.packages)
  }

  @Test
  fun `swift 4_2 targets and products`() {
    // Version 4.2 uses product_type strings, name/values providers and name/type dependencies, and
    // marks a system target with "type": "system".
    val json = """
      {"name": "Lib", "pkgConfig": "lib", "providers": [{"name": "brew", "values": ["lib"]}], "dependencies": [],
       "products": [{"name": "Lib", "product_type": "library", "targets": ["Lib"]}],
       "targets": [{"name": "CLib", "type": "system", "dependencies": [{"name": "Other", "type": "byname"}], "exclude": []}]}
    """.trimIndent()
    val pkg = SwiftPackageManifest.getParser(SwiftPackageManifest.Version.V4dot2).fromJson(json)

    val target = pkg.targets.single()
    assertTrue(target.isSystem)
    assertEquals(listOf("Other"), target.dependencies.map { it.name })
    assertTrue(pkg.products!!.single().isLibrary)
    assertEquals(SwiftPackageManifest.SystemPackageKind.BREW, pkg.providers!!.single().kind)
  }

  @Test
  fun `malformed output is reported with the text`() {
    // The JSON is cut off inside an array; the exception message must end with the whole input so
    // the bad output can be seen.
    val e = assertThrows<IllegalStateException> { SwiftPackageManifestV5.Parser.fromJson("""{"name": [""") }
    assertTrue(e.message!!.endsWith("""{"name": ["""))
  }

  @Test
  fun `manifest is found in a package directory`(@TempDir dir: File) {
    // An empty folder gives null. Once Package.swift exists, passing the folder or the file itself
    // gives the same manifest.
    assertNull(SwiftPackageManifest.find(dir))
    val manifest = File(dir, "Package.swift").apply { writeText("// swift-tools-version:5.3\n") }
    assertEquals(manifest, SwiftPackageManifest.find(dir))
    assertEquals(manifest, SwiftPackageManifest.find(manifest))
  }
}
