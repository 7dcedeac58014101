/*
 * Checks that AppCodeModuleMapApplePlatformType.getPlatform asks the registered SDK info
 * extractors in order and takes the SDK from the first one that has one. With an SDK that reports
 * both Mac Catalyst and macOS, the chosen platform is CATALYST. Extensions are reset before and
 * after each test, so the registrations here do not carry over into other tests.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.idea.startApplication
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.lang.reflect.Proxy

class AppCodeModuleMapApplePlatformTypeTest {
  /**
   * An extractor that returns a fixed SDK, possibly null, for any configuration and never reports
   * an architecture.
   */
  private class Extractor(val sdk: AppleSdkBase?) : SwiftOCResolveConfigurationSdkInfoExtractor {
    override fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase? = sdk
    override fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue? = null
  }

  /**
   * Both isMacCatalyst and isMacOS are true, so the result shows which of the two checks wins.
   */
  private val catalyst = object : AppleSdkBase() {
    override fun isMacCatalyst() = true
    override fun isIOSDevice() = false
    override fun isIOSSimulator() = false
    override fun isTvDevice() = false
    override fun isTvSimulator() = false
    override fun isWatchDevice() = false
    override fun isWatchSimulator() = false
    override fun isMacOS() = true
    override fun getUniqueID() = "maccatalyst"
    override fun getHomePath() = "/sdk"
    override fun getDisplayName() = "Mac Catalyst"
    override fun getPlatformName() = "macosx"
  }

  @BeforeEach
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `the first extractor that knows the sdk decides, and Catalyst wins over macOS`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val area = ExtensionsAreaImpl.getInstance()
    // This first extractor has no SDK, so the lookup must move on to the second one.
    area.registerExtension("swift.resolveConfigurationSdkInfoExtractor", Extractor(null))
    area.registerExtension("swift.resolveConfigurationSdkInfoExtractor", Extractor(catalyst))
    // Every String-returning method of the configuration answers "maccatalyst" and every
    // Project-returning one answers the opened project; all other methods return null.
    val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { _, m, _ ->
      when {
        m.returnType == String::class.java -> "maccatalyst"
        m.returnType == Project::class.java -> project
        else -> null
      }
    } as OCResolveConfiguration
    assertEquals("CATALYST", AppCodeModuleMapApplePlatformType.getPlatform(configuration)?.name)
  }
}
