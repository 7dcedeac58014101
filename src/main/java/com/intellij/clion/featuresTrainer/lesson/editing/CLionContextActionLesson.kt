/*
 * Adapts the general context-actions lesson to a C++ sample. The base lesson drives the steps, and
 * this subclass supplies the sample text, the quick-fix and intention names to look for, and the
 * text fragments that mark where each action applies. It also loads the CMake workspace when the
 * lesson is prepared, and saves all documents after the lesson ends.
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLessonUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import org.intellij.lang.annotations.Language
import training.dsl.LessonSample
import training.dsl.parseLessonSample
import training.learn.lesson.general.ContextActionsLesson
import training.util.LessonEndInfo

open class CLionContextActionLesson : ContextActionsLesson() {
  override fun prepare(project: Project) {
    super.prepare(project)

    // Runs after the base preparation has finished, so the CMake workspace is loaded for a project
    // the base lesson has already set up.
    CLionLessonUtil.loadCMakeWorkspace(project)
  }

  override fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {
    super.onLessonEnd(project, lessonEndInfo)
    // The save is queued with invokeLater in the non-modal state, so it runs later on the event
    // thread while no modal dialog is open, after the base end handling has finished.
    ApplicationManager.getApplication().invokeLater({ FileDocumentManager.getInstance().saveAllDocuments() }, ModalityState.nonModal())
  }

  override val sampleFilePath: String
    get() = "lessons/context_actions.cpp"

  @Language("C++")
  override val sample: LessonSample = parseLessonSample("""
    #include <string_view>
    #include <iostream>

    void funcWithUnusedParam(std::string_view used, std::string_view <caret>redundant) {
        std::cout << "Used parameter: " << used << '\n';
    }

    int intentionExample(bool z, bool a, bool b) {
        if (z)
            return a;
        else
            return b;
    }

    namespace {
        void example() {
            funcWithUnusedParam("first", "second");
            funcWithUnusedParam("used", "unused");
        }
    }
""".trimIndent()
  )

  override val warningQuickFix: String = CLionLessonsBundle.message("clion.qfix.name.remove.parameter")

  /**
   * Matches the unused parameter name, where the caret starts in the sample.
   */
  override val warningPossibleArea: String = "redundant"

  override val intentionText: String = CLionLessonsBundle.message("clion.intn.name.replace.if")
  /**
   * Both the caret target and the area point at the same if statement in the sample.
   */
  override val intentionCaret: String = "if (z)"
  override val intentionPossibleArea: String = "if (z)"
}
