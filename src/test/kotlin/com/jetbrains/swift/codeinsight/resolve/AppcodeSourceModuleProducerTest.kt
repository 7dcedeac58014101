/*
 * Checks that the source module built for one native Xcode target takes the target's name, keeps
 * only the target's Swift sources and holds the resolve configuration it was given. The test
 * writes a small project.pbxproj and two source files into a temporary folder and loads them
 * through PBXProjectFile. It then passes the single target and a proxy configuration to
 * AppcodeSourceModuleProducer.createSourceModule. The project names no bridging header, so the
 * module's bridged symbols are expected to be the shared empty instance.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class AppcodeSourceModuleProducerTest {
  /**
   * The project in plist text form: target T1, named App, has one sources phase, S1. Its two build
   * files point at main.swift and util.m, and ${'$'} writes a literal dollar sign inside the raw
   * string. There are no build settings and no header reference, so nothing in it names a bridging
   * header.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        FA = {isa = PBXFileReference; lastKnownFileType = sourcecode.swift; path = main.swift; sourceTree = "<group>"; };
        FB = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = util.m; sourceTree = "<group>"; };
        BA = {isa = PBXBuildFile; fileRef = FA; };
        BB = {isa = PBXBuildFile; fileRef = FB; };
        S1 = {isa = PBXSourcesBuildPhase; files = ( BA, BB, ); };
        T1 = {isa = PBXNativeTarget; buildPhases = ( S1, ); name = App; productType = "com.apple.product-type.tool"; };
        G0 = {isa = PBXGroup; children = ( FA, FB, ); sourceTree = "<group>"; };
        R1 = {isa = PBXProject; mainGroup = G0; targets = ( T1, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  @Test
  fun `an Xcode target's source module holds its Swift sources and bridges nothing without a bridging header`(@TempDir dir: Path) {
    startApplication(emptyList())
    // The project has to exist first, because PBXProjectFile takes it as its first argument.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    Files.writeString(pbxproj, text)
    Files.writeString(dir.resolve("main.swift"), "print(1)\n")
    Files.writeString(dir.resolve("util.m"), "int x;\n")
    val fs = LocalFileSystem.getInstance()
    // The files were just written through java.nio, so refreshAndFindFileByPath makes the virtual
    // file system see them; !! fails the test if either one is not found.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    // single() also asserts that loading yielded exactly one target, T1.
    val target = file.getTargets(PBXTarget::class.java).single()
    // The proxy answers only the listed calls and returns null for every other interface method.
    // equals and hashCode go by identity, so the configuration equals only itself.
    val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { proxy, method, args ->
      when (method.name) {
        "getProject" -> project
        "getUniqueId" -> "App:Debug"
        "equals" -> proxy === args[0]
        "hashCode" -> System.identityHashCode(proxy)
        else -> null
      }
    } as OCResolveConfiguration

    val module = AppcodeSourceModuleProducer.createSourceModule(configuration, target)
    assertEquals("App", module.name)
    // util.m is in the same sources phase but is expected to be left out.
    assertEquals(listOf("main.swift"), module.files.map { it.name })
    assertTrue(module.isSourceModule)
    assertSame(configuration, module.configuration)
    assertSame(SwiftGlobalSymbols.EMPTY, module.buildBridgedSymbols())
  }
}
