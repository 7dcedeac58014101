package com.jetbrains.cidr.radler.testing

import com.intellij.execution.TestStateStorage
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.testing.google.CidrGoogleTestFramework
import com.jetbrains.cidr.lang.OCTestFramework
import com.jetbrains.rider.model.CppTestFramework
import javax.swing.Icon

/**
 * The gutter icons of the tests the backend marks.
 */
object TestLineMarkerContributor {
  /** The icon of the test's last result; the plain run icon before it has run. */
  @JvmStatic
  fun getTestStateIcon(cidrTestPath: String, project: Project): Icon? {
    val storage = TestStateStorage.getInstance(project)
    val state = CppTestFramework.entries.firstNotNullOfOrNull { storage.getState(it.toURLSchema() + "://" + cidrTestPath) }
                ?: return AllIcons.RunConfigurations.TestState.Run
    return when (state.magnitude) {
      TestStateStorage.Magnitude.PASSED -> AllIcons.RunConfigurations.TestState.Green2
      TestStateStorage.Magnitude.IGNORED -> AllIcons.RunConfigurations.TestState.Yellow2
      TestStateStorage.Magnitude.FAILED, TestStateStorage.Magnitude.ERROR -> AllIcons.RunConfigurations.TestState.Red2
    }
  }
}

/** Whether the framework's own test support is loaded, which runs the tests the markers offer. */
fun isRadFrameworkPluginEnabled(framework: CppTestFramework): Boolean = when (framework) {
  CppTestFramework.GTest -> OCTestFramework.EP_NAME.extensionList.any { it is CidrGoogleTestFramework }
}
