/*
 * Defines a training lesson on code folding in the editor. It loads the sample, then asks in turn
 * for the collapse, expand, collapse-all and expand-all actions, and finally for collapsing a
 * preselected range. Each task's prompt comes from the lessons bundle, with the action's shortcut
 * inserted via action(it).
 */
package com.intellij.clion.featuresTrainer.lesson.editing

import com.intellij.clion.featuresTrainer.CLionLessonsBundle
import com.intellij.clion.featuresTrainer.lesson.CLionLesson
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.LessonUtil
import training.dsl.LessonUtil.restoreIfModified

class CLionCollapseLesson(sample: LessonSample) : CLionLesson("EditorBasics.Collapse", CLionLessonsBundle.message("clion.collapse.lesson.name")) {
    /**
     * Tasks run in the order listed. The first four call restoreIfModified. The last one runs
     * after select sets a fixed range in the sample and has no restore call, so the selection it
     * needs is set just before it.
     */
    override val lessonContent: LessonContext.() -> Unit = {
        prepareSample(sample)

        actionTask("CollapseRegion") { restoreIfModified(); CLionLessonsBundle.message("clion.collapse.try.collapse", action(it)) }
        actionTask("ExpandRegion") { restoreIfModified(); CLionLessonsBundle.message("clion.collapse.hit.expand", action(it)) }
        actionTask("CollapseAllRegions") { restoreIfModified(); CLionLessonsBundle.message("clion.collapse.all.collapse", action(it)) }
        actionTask("ExpandAllRegions") { restoreIfModified(); CLionLessonsBundle.message("clion.collapse.all.expand", action(it)) }

        select(6, 5, 8, 13)
        actionTask("CollapseSelection") { CLionLessonsBundle.message("clion.collapse.region.collapse", action(it)) }
    }

    /**
     * The getter rebuilds the map on each access. It pairs the localized link title with the help
     * page anchor on expanding and collapsing code elements.
     */
    override val helpLinks: Map<String, String> get() = mapOf(
      CLionLessonsBundle.message("clion.collapse.help.link") to LessonUtil.getHelpLink("working-with-source-code.html#expand-or-collapse-code-elements")
    )
}
