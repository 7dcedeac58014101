/*
 * Checks that CidrRunConfigurationExtensionsManager lets a registered extension patch the command
 * line only when it is applicable to the configuration and enabled for it, and that it keeps
 * registration order. Extensions go into the global extension area under the base class's
 * extension point and are cleared after each test.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class CidrRunConfigurationExtensionsManagerTest {
  private class Config(project: Project) : CidrRunConfiguration<Any, Any>(project, "app")

  /**
   * Extension that appends its own arg to the command line. The applicable and enabled flags are
   * what isApplicableFor and isEnabledFor return.
   */
  private class Ext(private val arg: String, private val applicable: Boolean = true, private val enabled: Boolean = true) : CidrRunConfigurationExtensionBase() {
    override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>) = applicable
    override fun isEnabledFor(applicableConfiguration: CidrRunConfiguration<*, *>, environment: CidrToolEnvironment, runnerSettings: RunnerSettings?) = enabled
    override fun patchCommandLine(configuration: CidrRunConfiguration<*, *>, runnerSettings: RunnerSettings?, environment: CidrToolEnvironment,
                                  cmdLine: GeneralCommandLine, runnerId: String, context: ConfigurationExtensionContext) {
      cmdLine.addParameter(arg)
    }
  }

  /**
   * The extension area is global, so resetting it keeps one test's registrations out of the next.
   */
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `only applicable and enabled extensions patch the command line, in order`() {
    val area = ExtensionsAreaImpl.getInstance()
    listOf(Ext("a"), Ext("skipped", applicable = false), Ext("off", enabled = false), Ext("b")).forEach {
      area.registerExtension(CidrRunConfigurationExtensionBase.EP_NAME.name, it)
    }
    // Proxy project whose handler answers every call with null, which is enough to construct
    // Config.
    val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project
    val cmd = GeneralCommandLine("app")
    CidrRunConfigurationExtensionsManager().patchCommandLine(Config(project), null, CidrToolEnvironment(), cmd, "Run", ConfigurationExtensionContext())
    // Of the four extensions, "skipped" fails the applicability check and "off" fails the enabled
    // check. That leaves a, then b, in registration order. The executable "app" is not part of
    // parametersList.
    assertEquals(listOf("a", "b"), cmd.parametersList.list)
  }
}
