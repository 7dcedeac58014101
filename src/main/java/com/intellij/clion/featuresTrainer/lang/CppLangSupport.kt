/*
 * Adapts the learning-course framework to C/C++ by supplying the sample project location, scratch
 * and sample file names, feedback link and readme text. Setup checks for a default CLion toolchain
 * instead of an SDK, so the SDK hooks are empty or return null. sdkConfigurationTasks adds a
 * lesson task that completes once a toolchain exists. Until then, it can show a warning with a
 * link that opens the toolchain settings.
 */
package com.intellij.clion.featuresTrainer.lang

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import training.dsl.LessonContext
import training.lang.AbstractLangSupport
import training.learn.LessonsBundle
import training.learn.course.KLesson
import training.project.ReadMeCreator
import training.statistic.LearningInternalProblems
import training.ui.LearningUiManager
import training.util.getFeedbackLink
import training.util.isLearningProject

class CppLangSupport : AbstractLangSupport() {

  override val scratchFileName: String = "learning.cpp"

  override val contentRootDirectoryName: String
    get() = "LearnCppProject"

  /**
   * Resolves to "learnProjects/cpp/LearnCppProject" through the getter above.
   */
  override val projectResourcePath: String = "learnProjects/cpp/$contentRootDirectoryName"

  override val primaryLanguage: String
    get() = lang

  override val defaultProductName: String = "CLion"

  override val sampleFilePath: String = "main.cpp"

  override val langCourseFeedback: String?
    get() = getFeedbackLink(this, true)

  override val readMeCreator: ReadMeCreator = object : ReadMeCreator() {
    override val indexingDescription: String =
      LessonsBundle.message("readme.indexing.description", 2)
  }

  /**
   * Left empty because readiness depends on the toolchain, which isSdkConfigured checks.
   */
  override fun checkSdk(sdk: Sdk?, project: Project) {}

  override fun isSdkConfigured(project: Project): Boolean {
    // The project argument is ignored, since the default toolchain is global, not per project.
    return CPPToolchains.getInstance().defaultToolchain != null
  }

  /**
   * The Nothing? return type means this can only ever return null.
   */
  override fun getSdkForProject(project: Project, selectedSdk: Sdk?): Nothing? = null

  override val sdkConfigurationTasks: LessonContext.(lesson: KLesson) -> Unit = {
    task {
      // The task passes as soon as a default toolchain appears, with no other action needed.
      stateCheck {
        isSdkConfigured(project)
      }

      // The returned id is placed in the warning message so its link can trigger this callback and
      // open the toolchain settings page.
      val configureCallbackId = LearningUiManager.addCallback {
        ShowSettingsUtilImpl.showSettingsDialog(project, "CPPToolchains", null)
      }

      // The warning appears only in user-projects mode or inside the C/C++ learning project.
      if (useUserProjects || isLearningProject(project, primaryLanguage)) {
        showWarning(CLionLessonsBundle.message("clion.onboarding.no.toolchain", configureCallbackId),
                    problem = LearningInternalProblems.NO_SDK_CONFIGURED) {
          // This condition is checked again and again, so the warning goes away once a toolchain
          // is configured.
          !isSdkConfigured(project)
        }
      }
    }
  }

  override fun toString(): String {
    return "C/C++"
  }

  override fun applyToProjectAfterConfigure(): (Project) -> Unit = {}

  companion object {
    @JvmStatic
    val lang: String = "ObjectiveC"
  }
}
