/*
 * Adapts the shared basic-completion lesson to C++ by supplying two sample programs, the text the
 * learner types, and the member names expected from completion. Setup runs the base preparation
 * first and then asks CMake to reload the sample project. Teardown finishes the base lesson and
 * then queues a save of all open documents on the UI thread.
 */
package com.intellij.clion.featuresTrainer.lesson.completion

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLessonUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.parseLessonSample
import training.learn.lesson.general.completion.BasicCompletionLessonBase
import training.util.LessonEndInfo

class CLionBasicCompletionLesson : BasicCompletionLessonBase() {

  /**
   * The caret sits right after "m.", so member completion on a Movie offers its fields, including
   * director and distributor.
   */
  override val sample1: LessonSample = parseLessonSample("""
    #include <string>
    #include <iostream>

    struct Movie
    {
        std::string title;
        int year = 0;
        bool demo = false;
        std::string director;
        std::string distributor;
    };

    int main()
    {
        Movie m = {"Aviator", 2005, false, "Martin Scorsese", "Miramax Films"};
        std::cout << m.<caret>
    }""".trimIndent()
  )

  /**
   * This is the state after the first completion: the director line is already written, and the
   * caret is on a fresh "m." for the second item.
   */
  override val sample2: LessonSample = parseLessonSample("""
    #include <string>
    #include <iostream>

    struct Movie
    {
        std::string title;
        int year = 0;
        bool demo = false;
        std::string director;
        std::string distributor;
    };

    int main()
    {
        Movie m = {"Aviator", 2005, false, "Martin Scorsese", "Miramax Films"};
        std::cout << m.director << '\n';
        std::cout << m.<caret>
    }""".trimIndent()
  )

  /**
   * The learner types "dir", expects "director" to complete with nothing trailing after it, and
   * then picks "distributor" from the list.
   */
  override val item1StartToType: String get() = "dir"
  override val item1CompletionPrefix: String get() = "director"
  override val item1CompletionSuffix: String get() = ""
  override val item2Completion: String get() = "distributor"
  /**
   * The item chosen and the text expected in the editor are the same string here.
   */
  override val item2Inserted: String get() = "distributor"

  override fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {
    super.onLessonEnd(project, lessonEndInfo)
    // Saving is queued with invokeLater and a non-modal state, so it runs after the current event
    // and never while a modal dialog is showing.
    ApplicationManager.getApplication().invokeLater({ FileDocumentManager.getInstance().saveAllDocuments() }, ModalityState.nonModal())
  }

  override fun prepare(project: Project) {
    super.prepare(project)
    // The reload is scheduled only after the base preparation has run.
    CLionLessonUtil.loadCMakeWorkspace(project)
  }

  private fun LessonContext.additionalSteps() {
    actionTask("EditorCompleteStatement") {
      CLionLessonsBundle.message("clion.completion.complete.statement",
                                 action(it))
    }
  }
}
