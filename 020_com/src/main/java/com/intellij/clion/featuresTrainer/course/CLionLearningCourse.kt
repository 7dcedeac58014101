/*
 * Assembles the C++ feature-trainer course for the OC language: five fixed modules of lessons
 * followed by the shared Git modules, plus a map from lesson ids to tip ids. Each module is a
 * CLionLearningModule that receives a lambda building its lesson list, so the lessons and the
 * sample files they read are created only when that lambda runs. Lesson samples are read from
 * class-path resources under modules/cpp and parsed into LessonSample objects. Some lessons come
 * from whichever CLionExternalLessons implementation is registered, and the nullable ones are
 * dropped with listOfNotNull.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.completion.CLionBasicCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionPostfixCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionSmartCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionTabCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionCollapseLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionCommentsLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionMultipleSelectionLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionFileStructureLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionFindInFilesLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionOccurrencesLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionSearchEverywhereLesson
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.cidr.lang.OCLanguage
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.parseLessonSample
import training.learn.CourseManager
import training.learn.course.IftModule
import training.learn.course.KLesson
import training.learn.course.LearningCourseBase
import training.learn.course.LessonType
import training.learn.lesson.general.DuplicateLesson
import training.learn.lesson.general.GotoActionLesson
import training.learn.lesson.general.MoveLesson
import training.util.DataLoader

class CLionLearningCourse : LearningCourseBase(OCLanguage.getInstance().id) {
  override fun modules(): Collection<IftModule> {
    // The C++ modules come first, then whatever modules the course manager holds under the common
    // id Git.
    return stableModules() + CourseManager.instance.findCommonModules("Git")
  }

  /**
   * The order of this list is kept in the returned collection; each module gets an id, a localized
   * name and description, and the folder name used for its sample file.
   */
  private fun stableModules(): List<CLionLearningModule> = listOf(
    CLionLearningModule(
      "cpp.Onboarding",
      CLionLessonsBundle.message("clion.onboarding.module.name"),
      CLionLessonsBundle.message("clion.onboarding.module.description", LessonUtil.productName),
      "Onboarding"
    ) {
      // Onboarding lessons are constructed directly and need no sample from loadCppSample.
      listOf(
        PlayMovieLesson(),
        HelloWorldLesson(),
        WriteCodeLesson(),
        BuildHelloWorldLesson(),
        RunHelloWorldLesson(),
        DebugHelloWorldLesson(),
        CodeEditingLesson(),
        CallFromProgram()
      )
    },
    CLionLearningModule(
      "cpp.CodeEditing",
      CLionLessonsBundle.message("clion.basic.editing.module.name", LessonUtil.productName),
      CLionLessonsBundle.message("clion.basic.editing.module.description"),
      "BasicEditing") {
      // Three lessons here come from the registered CLionExternalLessons implementation, looked up
      // anew for each call; the rest are general lessons fed with C++ samples.
      listOf(
        CLionCommentsLesson(loadCppSample("BasicEditing/Comment.cpp.sample")),
        CLionExternalLessons.getInstance().createContextActionLesson(),
        CLionExternalLessons.getInstance().createSelectLesson(),
        CLionExternalLessons.getInstance().createSurroundAndUnwrapLesson(),
        GotoActionLesson(loadCppSample("BasicEditing/Actions.cpp.sample")),
        DuplicateLesson(loadCppSample("BasicEditing/Duplicate.cpp.sample")),
        MoveLesson("printDebugMessage", loadCppSample("BasicEditing/Move.cpp.sample")),
        CLionCollapseLesson(loadCppSample("BasicEditing/Collapse.cpp.sample")),
        CLionMultipleSelectionLesson(loadCppSample("BasicEditing/MultipleSelection.cpp.sample"))
      )
    },
    CLionLearningModule(
      "cpp.Refactorings",
      CLionLessonsBundle.message("clion.refactorings.module.name", LessonUtil.productName),
      CLionLessonsBundle.message("clion.refactorings.module.description"),
      "Refactorings"
    ) {
      // listOfNotNull drops the change-signature lesson when the implementation returns null,
      // leaving only rename and extract.
      listOfNotNull(
        CLionExternalLessons.getInstance().createRenameLesson(loadCppSample("Refactorings/Rename.cpp.sample")),
        CLionExternalLessons.getInstance().createChangeSignatureLesson(),
        CLionExternalLessons.getInstance().createExtractLesson(loadCppSample("Refactorings/Extract.cpp.sample")))
    },
    CLionLearningModule(
      "cpp.CodeCompletion",
      CLionLessonsBundle.message("clion.completion.module.name", LessonUtil.productName),
      CLionLessonsBundle.message("clion.completion.module.description"),
      "BasicEditing"
    ) {
      // The statement-completion lesson is nullable and is dropped when absent; this module also
      // uses the BasicEditing folder, so its sampleFilePath is BasicEditing.cpp, the same as the
      // CodeEditing module.
      listOfNotNull(
        CLionBasicCompletionLesson(),
        CLionSmartCompletionLesson(),
        CLionPostfixCompletionLesson(),
        CLionExternalLessons.getInstance().createStatementCompletionLesson(),
        CLionTabCompletionLesson()
      )
    },
    CLionLearningModule(
      "cpp.CodeNavigation",
      CLionLessonsBundle.message("clion.navigation.module.name", LessonUtil.productName),
      CLionLessonsBundle.message("clion.navigation.module.description"),
      "Navigation"
    ) {
      listOf(
      CLionSearchEverywhereLesson(),
      CLionFindInFilesLesson(),
      CLionFileStructureLesson(),
      CLionOccurrencesLesson()
      )
    }
  )

  /**
   * Resolves the path under modules/cpp with this class's class loader, reads the whole stream,
   * closing it through use, decodes it as UTF-8 and parses the text; for example
   * BasicEditing/Comment.cpp.sample is read from modules/cpp/BasicEditing/Comment.cpp.sample.
   */
  private fun loadCppSample(path: String): LessonSample = parseLessonSample(DataLoader.getResourceAsStream("modules/cpp/${path}", this::class.java.classLoader).use { it.readBytes() }.toString(Charsets.UTF_8))

  /**
   * Inner so it can pass the enclosing course's langSupport to IftModule; every module is of the
   * project lesson type.
   */
  inner class CLionLearningModule(
    @NonNls id: String,
    @Nls name: String,
    @Nls description: String,
    @NlsSafe val lessonsDir: String,
    initLessons: () -> List<KLesson>
  ) : IftModule(id, name, description, langSupport, LessonType.PROJECT, initLessons) {
    // Derived from the folder name, for example Onboarding gives Onboarding.cpp.
    override val sampleFilePath = "$lessonsDir.cpp"

    // The project is not consulted; the anchor always comes from the C++ language support.
    override fun preferredLearnWindowAnchor(project: Project): ToolWindowAnchor {
      return langSupport.toolWindowAnchor
    }
  }

  /**
   * Maps each lesson id to the ids of tips related to it, with the Git course's entries merged in.
   */
  override fun getLessonIdToTipsMap() : Map<String, List<String>> {
    val lessonToTipsMap = mutableMapOf(
      "Duplicate" to listOf("CtrlD", "DeleteLine"),
      "EditorBasics.CommentLine" to listOf("CommentLine", "CommentCode"),
      "context.actions" to listOf("ContextAction"),
      "Select" to listOf("smart_selection", "CtrlW"),
      "Surround and unwrap" to listOf("SurroundWith"),
      "Move" to listOf("MoveUpDown"),
      "EditorBasics.MultiSelection" to listOf("Multicursor1"),
      "Actions" to listOf("GoToAction"),
      "Refactorings.Rename" to listOf("Rename"),
      "Refactorings.ChangeSignature" to listOf("ChangeSignature", "ExtractParameter"),
      "Refactorings.Extract" to listOf("IntroduceConstant", "IntroduceVariable", "ExtractMethod"),
      "Basic completion" to listOf("CodeCompletion"),
      "Smart completion" to listOf("SmartTypeCompletion", "SmartTypeAfterNew", "SecondSmartCompletionToar"),
      "Postfix completion" to listOf("PostfixCompletion"),
      "Statement completion" to listOf("CompleteStatement", "FinishBySmartEnter"),
      "Tab completion" to listOf("TabInLookups"),
      "Debug Workflow" to listOf("BreakpointSpeedmenu", "QuickEvaluateExpression", "EvaluateExpressionInEditor"),
      "Search everywhere" to listOf("SearchEverywhere", "GoToClass", "search_everywhere_general"),
      "File structure" to listOf("FileStructurePopup"),
      "Find in files" to listOf("FindReplaceToggle", "FindInPath"),
    )
    // Git entries are added after the C++ ones, so putAll replaces any C++ entry with the same
    // lesson id; if no Git course is found the map holds only the entries above.
    CourseManager.instance.findCommonCourseById("Git")?.getLessonIdToTipsMap()?.let {
      lessonToTipsMap.putAll(it)
    }

    return lessonToTipsMap
  }
}
