package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.module.SwiftOCResolveConfigurationSdkInfoExtractor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class AppCodeModuleMapApplePlatformTypeTest {
  private class Extractor(val sdk: AppleSdkBase?) : SwiftOCResolveConfigurationSdkInfoExtractor {
    override fun extractSdk(resolveConfiguration: OCResolveConfiguration): AppleSdkBase? = sdk
    override fun extractArchitecture(resolveConfiguration: OCResolveConfiguration): ArchitectureValue? = null
  }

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

  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `the first extractor that knows the sdk decides, and Catalyst wins over macOS`() {
    val area = ExtensionsAreaImpl.getInstance()
    area.registerExtension("swift.resolveConfigurationSdkInfoExtractor", Extractor(null))
    area.registerExtension("swift.resolveConfigurationSdkInfoExtractor", Extractor(catalyst))
    val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { _, m, _ -> if (m.returnType == String::class.java) "maccatalyst" else null } as OCResolveConfiguration
    assertEquals("CATALYST", AppCodeModuleMapApplePlatformType.getPlatform(configuration)?.name)
  }
}
