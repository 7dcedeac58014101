/*
 * Parses module map text into modules with ModuleMapSymbolBuilder and checks the result against
 * files on disk. It covers framework modules, explicit and inferred submodules, excluded and
 * textual headers, exports, and requires clauses filtered by language. It also covers signatures
 * that tell which contexts a built map suits, how a signature pack caches maps, and how the parser
 * recovers from syntax errors. Each test builds its map from text plus a root directory, so the
 * headers a module finds depend on the files created under that root.
 */
package com.jetbrains.cidr.lang.modulemap.symbols

import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.modulemap.ModuleMapModulesBuilder
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ModuleMapSymbolBuilderTest {
  /**
   * Foo's headers are looked up under Headers/ because Foo is a framework module. Cxx needs C++
   * and must not be Objective-C. Umbrella makes one inferred submodule per header in Dir.
   */
  private val text = """
    // the library
    framework module Foo [system] {
      umbrella header "Foo.h"
      export *
      explicit module Private {
        header "Private/Impl.h"
        exclude header "Private/Old.h"
        export Foo.Core
      }
      module Core { private textual header "Core.h" { size 10 mtime 20 } }
      link framework "Foo"
    }
    module Cxx {
      requires cplusplus, !objc
      header "cxx.h"
    }
    /* headers of a directory,
       one module each */
    module Umbrella {
      umbrella "Dir"
      module * { export * }
    }
  """.trimIndent()

  /**
   * An empty inclusion context that carries only a language kind, or none when kind is null.
   */
  private fun context(kind: CLanguageKind?) = OCInclusionContext.empty(kind, null)

  /**
   * Creates each file as empty, making its parent directories first.
   */
  private fun files(dir: Path, vararg paths: String) = paths.forEach {
    Files.createDirectories(dir.resolve(it).parent)
    Files.createFile(dir.resolve(it))
  }

  @Test
  fun modulesWithTheirHeadersExportsAndInferredSubmodules(@TempDir dir: Path) {
    // notes.txt is not a header, so Dir yields only the submodules A and B.
    files(dir, "Headers/Foo.h", "Headers/Core.h", "Headers/Private/Impl.h", "Headers/Private/Old.h", "Dir/A.h", "Dir/B.h", "Dir/notes.txt")
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!

    val map = ModuleMapSymbolBuilder.buildModuleMap(text, root, context(CLanguageKind.C))
    // Cxx requires C++ and is left out of the map built for C.
    assertEquals(listOf("Foo", "Foo.Private", "Foo.Core", "Umbrella", "Umbrella.A", "Umbrella.B"),
                 map.getModules().map { it.qualifiedName })

    val foo = map.findModule("Foo")!!
    assertTrue(foo.isFramework && foo.isWildcardExport)
    assertEquals("Foo.h", foo.getUmbrellaHeaderVirtualFile()!!.name)
    val private = foo.findSubModule("Private")!!
    assertTrue(private.isExplicit)
    // Old.h is excluded, so only Impl.h is listed among Private's included headers.
    assertEquals(listOf("Impl.h"), private.includeHeaders.map { it.name })
    assertEquals(listOf("Foo.Core"), private.exportModules)
    // Core's textual private header appears among its headers by name only, and its size and mtime
    // attributes leave the name unchanged.
    assertEquals(listOf("Core.h"), foo.findSubModule("Core")!!.headers)

    // Feeding the map's modules to the builder gives a lookup by qualified name over every module,
    // inferred ones included.
    val modules = ModuleMapModulesBuilder().apply { add(map.getModules()) }.build()
    val b = modules.getModule("Umbrella.B")!!
    assertTrue(b.isInferred && b.isWildcardExport)
    assertEquals(listOf("B.h"), b.includeHeaders.map { it.name })
    // The umbrella directory gives the parent module both A.h and B.h, each of which is also the
    // header of its own inferred submodule.
    assertEquals(listOf("A.h", "B.h"), modules.getModule("Umbrella")!!.includeHeaders.map { it.name })

    val cpp = ModuleMapSymbolBuilder.buildModuleMap(text, root, context(CLanguageKind.CPP))
    assertEquals(listOf("cxx.h"), cpp.findModule("Cxx")!!.headers)
    // Objective-C++ fails the !objc requirement, so Cxx is missing there even though C++ is also
    // present.
    assertNull(ModuleMapSymbolBuilder.buildModuleMap(text, root, context(CLanguageKind.OBJ_CPP)).findModule("Cxx"))
  }

  @Test
  fun signaturesMatchContextsGivingTheSameAnswersAndPacksKeepTheFirstMatch(@TempDir dir: Path) {
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    val forC = ModuleMapSymbolBuilder.buildModuleMap(text, root, context(CLanguageKind.C))
    val forCpp = ModuleMapSymbolBuilder.buildModuleMap(text, root, context(CLanguageKind.CPP))
    // A map whose requires clauses were resolved for C does not suit a C++ context, since Cxx
    // would be answered differently.
    assertFalse(forC.signature.isCompatibleOrNull(context(CLanguageKind.CPP)))
    assertTrue(forCpp.signature.isCompatibleOrNull(context(CLanguageKind.CPP)))
    assertFalse(forC.signature.isCompatibleOrNull(null))

    // Without a configuration the context has no language: the map built for C suits it.
    val pack = ModuleMapSignaturePack<ModuleMap>(listOf(forCpp))
    assertSame(forC, pack.cacheOrGet(null, forC))
    assertSame(forC, pack.cacheOrGet(null, ModuleMapSymbolBuilder.buildModuleMap(text, root, context(null))))
    assertEquals(2, pack.getSize())
  }

  @Test
  fun aSyntaxErrorKeepsTheModulesCompletedBeforeIt(@TempDir dir: Path) {
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // The unquoted header name b.h breaks the parse at module B. A and the A.Sub added by the
    // second declaration survive; B and the later C do not.
    val map = ModuleMapSymbolBuilder.buildModuleMap("module A { header \"a.h\" }\nmodule A.Sub { }\nmodule B { header b.h }\nmodule C {}", root,
                                                    context(CLanguageKind.C))
    // "module A.Sub" adds a submodule to the A declared before it.
    assertEquals(listOf("A", "A.Sub"), map.getModules().map { it.qualifiedName })
  }

  @Test
  fun anUnterminatedStringAsTheFirstTokenGivesAnEmptyMap(@TempDir dir: Path) {
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // The opening quote is never closed, so no module is parsed at all, not even the module A that
    // follows.
    val map = ModuleMapSymbolBuilder.buildModuleMap("\"Foo.h\nmodule A {}", root, context(CLanguageKind.C))
    assertEquals(emptyList<String>(), map.getModules().map { it.qualifiedName })
  }
}
