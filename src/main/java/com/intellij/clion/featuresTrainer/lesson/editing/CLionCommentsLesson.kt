/*
 * Defines a training lesson on commenting code. After loading the sample, it puts the caret at the
 * marked spot and asks for a line comment. It repeats that step to uncomment the line, then
 * selects a range and asks for a block comment.
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModifiedOrMoved

class CLionCommentsLesson(sample: LessonSample) : CLionLesson("EditorBasics.CommentLine", CLionLessonsBundle.message("clion.comments.lesson.name")) {
    /**
     * Each prepareRuntimeTask puts the caret or selection back just before its task, so the same
     * action hits the expected text. This matters most for the second CommentByLineComment, which
     * must undo the first. Each task also calls restoreIfModifiedOrMoved.
     */
    override val lessonContent: LessonContext.() -> Unit = {
        prepareSample(sample)

        prepareRuntimeTask { caret("red") }
        actionTask("CommentByLineComment") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.comments.comment.one.line", action(it)) }

        prepareRuntimeTask { caret("red") }
        actionTask("CommentByLineComment") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.comments.uncomment.line", action(it)) }

        prepareRuntimeTask { select(9, 23, 10, 23) }
        actionTask("CommentByBlockComment") { restoreIfModifiedOrMoved(); CLionLessonsBundle.message("clion.comments.comment.block", action(it)) }
    }

    /**
     * The file under the lesson resources that holds the sample code. The getter returns the same
     * constant path each time.
     */
    override val sampleFilePath: String get() = "lessons/comment.cpp"

    /**
     * Pairs the localized link title with the help page anchor on commenting lines and code
     * blocks.
     */
    override val helpLinks: Map<String, String> get() = mapOf(
      CLionLessonsBundle.message("clion.comments.help.link") to LessonUtil.getHelpLink("working-with-source-code.html#editor_lines_code_blocks")
    )
}
