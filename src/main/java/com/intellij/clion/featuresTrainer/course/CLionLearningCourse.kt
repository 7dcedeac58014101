/*
 * Builds the C++ learning course: eight lesson modules, each tied to a sample folder, plus a map
 * from lesson ids to tip ids. modules() puts these C++ modules ahead of the shared Git modules
 * that CourseManager looks up. Each module's lessons come from a lambda, and that lambda may call
 * loadCppSample to read and parse a bundled sample text. The tips map is rebuilt on every read and
 * then overlaid with the Git course's tips, so the Git entries win on shared keys.
 */
package com.intellij.clion.featuresTrainer.course

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.completion.CLionBasicCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionPostfixCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionSmartCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.completion.CLionTabCompletionLesson
import com.intellij.clion.featuresTrainer.lesson.debugger.CLionAssemblyViewLesson
import com.intellij.clion.featuresTrainer.lesson.debugger.CLionDebuggerBasicLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionCollapseLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionCommentsLesson
import com.intellij.clion.featuresTrainer.lesson.editing.CLionMultipleSelectionLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionFileStructureLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionFindInFilesLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionOccurrencesLesson
import com.intellij.clion.featuresTrainer.lesson.navigation.CLionSearchEverywhereLesson
import com.intellij.clion.featuresTrainer.lesson.onboarding.CLionOnboardingTourLesson
import com.intellij.clion.featuresTrainer.lesson.run.CLionRunConfigurationLesson
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.cidr.lang.OCLanguage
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
import training.learn.lesson.general.assistance.ParameterInfoLesson
import training.util.DataLoader

/**
 * The OC language id is handed to LearningCourseBase, and the inner modules read langSupport from
 * this same course instance.
 */
class CLionLearningCourse : LearningCourseBase(OCLanguage.getInstance().id) {

  /**
   * Inner so that it can reach the outer course's langSupport, which is passed to IftModule and
   * used for the window anchor.
   */
  inner class CLionLearningModule(
    id: String,
    name: String,
    description: String,
    val lessonsDir: String,
    initLessons: () -> List<KLesson>
  ) : IftModule(
    id, name, description, langSupport, LessonType.PROJECT, initLessons
  ) {
    /**
     * The project argument is not consulted, so every module of one course docks the learn window
     * at the same anchor whatever project is open.
     */
    override fun preferredLearnWindowAnchor(project: Project): ToolWindowAnchor {
      return langSupport.toolWindowAnchor
    }

    /**
     * Derived from lessonsDir, so "BasicEditing" gives "BasicEditing.cpp". Essential, CodeEditing
     * and CodeCompletion all pass "BasicEditing", so they share one sample file.
     */
    override val sampleFilePath = "$lessonsDir.cpp"
  }

  /**
   * The C++ modules come first, followed by whatever common modules are registered under "Git".
   */
  override fun modules(): Collection<IftModule> {
    // Adding a List and a Collection builds a new list with the C++ modules in their listed order.
    // When findCommonModules finds nothing, the result is just the eight C++ modules.
    return stableModules() + CourseManager.instance.findCommonModules("Git")
  }


  /**
   * Each call creates new module objects, but no lesson or sample is loaded here. The last
   * constructor argument is lessonsDir, which sets sampleFilePath, so "Refactorings" gives
   * "Refactorings.cpp" and "Navigation" gives "Navigation.cpp".
   */
  private fun stableModules(): List<CLionLearningModule> {
    // The list order is the order in which modules() returns them, from Onboarding through
    // RunAndDebug.
    return listOf(
      CLionLearningModule("cpp.Onboarding", CLionLessonsBundle.message("clion.onboarding.module.name"),
                          CLionLessonsBundle.message("clion.onboarding.module.description", LessonUtil.productName), "Onboarding") {
        // Lessons are built inside the initLessons lambda, so no lesson object exists until
        // IftModule invokes it.
        listOf(
          CLionOnboardingTourLesson()
        )
      },
      CLionLearningModule("cpp.Essential", CLionLessonsBundle.message("clion.essential.module.name"),
                          CLionLessonsBundle.message("clion.essential.module.description", LessonUtil.productName), "BasicEditing") {
        // Prefixes this module's sample folder, so each lesson passes only its file name.
        fun ls(sampleName: String) = loadCppSample("BasicEditing/$sampleName")
        // CLionSearchEverywhereLesson and CLionBasicCompletionLesson also appear in later modules.
        // Each module gets its own instance.
        listOf(
          CLionExternalLessons.getInstance().createContextActionLesson(),
          GotoActionLesson(ls("Actions.cpp.sample")),
          CLionSearchEverywhereLesson(),
          CLionBasicCompletionLesson()
        )
      },
      CLionLearningModule("cpp.CodeEditing", CLionLessonsBundle.message("clion.basic.editing.module.name"),
                          CLionLessonsBundle.message("clion.basic.editing.module.description"), "BasicEditing") {
        // ls is local to each lambda, so every module that loads samples defines its own. This one
        // reads from the same BasicEditing folder as Essential.
        fun ls(sampleName: String) = loadCppSample("BasicEditing/$sampleName")
        // These results go into listOf, so each must be a non-null KLesson. A nullable factory
        // result would not fit the lambda's List<KLesson> return type. Every lesson here except
        // the two external Select and Surround factories loads its text from a BasicEditing
        // sample.
        listOf(
          CLionCommentsLesson(ls("Comment.cpp.sample")),
          CLionExternalLessons.getInstance().createSelectLesson(),
          CLionExternalLessons.getInstance().createSurroundAndUnwrapLesson(),
          DuplicateLesson(ls("Duplicate.cpp.sample")),
          MoveLesson("printDebugMessage", ls("Move.cpp.sample")),
          CLionCollapseLesson(ls("Collapse.cpp.sample")),
          CLionMultipleSelectionLesson(ls("MultipleSelection.cpp.sample"))
        )
      },
      CLionLearningModule("cpp.Refactorings", CLionLessonsBundle.message("clion.refactorings.module.name"),
                          CLionLessonsBundle.message("clion.refactorings.module.description"), "Refactorings") {
        // Samples come from "modules/cpp/Refactorings/", and the module's own sample file is
        // "Refactorings.cpp". The change-signature lesson is the only one here built without a
        // sample.
        fun ls(sampleName: String) = loadCppSample("Refactorings/$sampleName")
        // Null entries are dropped, so the module keeps only the lessons that were actually
        // created.
        listOfNotNull(
          CLionExternalLessons.getInstance().createRenameLesson(ls("Rename.cpp.sample")),
          CLionExternalLessons.getInstance().createChangeSignatureLesson(),
          CLionExternalLessons.getInstance().createExtractLesson(ls("Extract.cpp.sample"))
        )
      },
      CLionLearningModule("cpp.CodeAssistance", CLionLessonsBundle.message("clion.code.assistance.module.name"),
                          CLionLessonsBundle.message("clion.code.assistance.module.description"), "CodeAssistance") {
        // Samples come from "modules/cpp/CodeAssistance/". Only ParameterInfoLesson and the
        // quick-popups lesson receive one, and ParameterInfoLesson also gets a help page file name
        // as its second argument.
        fun ls(sampleName: String) = loadCppSample("CodeAssistance/$sampleName")
        // listOf is used here, so none of the three entries may be null.
        listOf(
          CLionAssemblyViewLesson(),
          ParameterInfoLesson(ls("ParameterInfo.cpp.sample"), "viewing-method-parameter-information.html"),
          CLionExternalLessons.getInstance().createQuickPopupsLesson(ls("QuickPopups.cpp.sample"))
        )
      },
      CLionLearningModule("cpp.CodeCompletion", CLionLessonsBundle.message("clion.completion.module.name"),
                          CLionLessonsBundle.message("clion.completion.module.description"), "BasicEditing") {
        // No ls helper is defined here because none of these lessons is given a sample text. Only
        // the statement completion factory could return null, and the other four are direct
        // constructor calls. The module still names "BasicEditing", so it shares the
        // BasicEditing.cpp sample file path with Essential and CodeEditing.
        listOfNotNull(
          CLionBasicCompletionLesson(),
          CLionSmartCompletionLesson(),
          CLionPostfixCompletionLesson(),
          CLionExternalLessons.getInstance().createStatementCompletionLesson(),
          CLionTabCompletionLesson()
        )
      },
      CLionLearningModule("cpp.CodeNavigation", CLionLessonsBundle.message("clion.navigation.module.name"),
                          CLionLessonsBundle.message("clion.navigation.module.description"), "Navigation") {
        // None of these lessons takes a sample argument. The module's sample file path is
        // "Navigation.cpp", and CLionSearchEverywhereLesson here is a new instance, separate from
        // the one in Essential.
        listOf(
          CLionSearchEverywhereLesson(),
          CLionFindInFilesLesson(),
          CLionFileStructureLesson(),
          CLionOccurrencesLesson()
        )
      },
      CLionLearningModule("cpp.RunAndDebug", CLionLessonsBundle.message("clion.run.debug.module.name"),
                          CLionLessonsBundle.message("clion.run.debug.module.description"), "Execution") {
        // The run configuration lesson comes before the debugger lesson. The sample file path for
        // this module is "Execution.cpp".
        listOf(
          CLionRunConfigurationLesson(),
          CLionDebuggerBasicLesson()
        )
      }
    )
  }

  /**
   * Samples load from "modules/cpp/<path>" through this class's loader and are decoded as UTF-8
   * before parsing. For example "BasicEditing/Actions.cpp.sample" resolves to
   * "modules/cpp/BasicEditing/Actions.cpp.sample".
   */
  private fun loadCppSample(path: String): LessonSample = parseLessonSample(DataLoader.getResourceAsStream("modules/cpp/$path", javaClass.classLoader).use { it.readBytes() }.toString(Charsets.UTF_8))

  /**
   * A getter, so each read builds a fresh mutable map. Keys must match the lessons' ids, and each
   * value lists the tip ids shown for that lesson.
   */
  override val lessonIdToTipsMap: Map<String, List<String>>
    get() = mutableMapOf("Duplicate" to listOf("CtrlD", "DeleteLine"),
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
                         "CodeAssistance.LocalHistory" to listOf("local_history"),
                         "CodeAssistance.ParameterInfo" to listOf("ParameterInfo"),
                         "Search everywhere" to listOf("SearchEverywhere", "GoToClass", "search_everywhere_general"),
                         "File structure" to listOf("FileStructurePopup"),
                         "Find in files" to listOf("FindReplaceToggle", "FindInPath"),
                         "java.run.configuration" to listOf("SelectRunDebugConfiguration"),
                         "Debug Workflow" to listOf("BreakpointSpeedmenu", "QuickEvaluateExpression", "EvaluateExpressionInEditor"))
      .apply {
        // Git tips are merged in last, so on a shared key the Git course's list replaces the one
        // above. If no Git course is found, the map stays as listed.
        CourseManager.instance.findCommonCourseById("Git")?.lessonIdToTipsMap?.let { this.putAll(it) }
      }
}
