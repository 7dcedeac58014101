/*
 * Filters popup list entries: it returns true only for a PopupItem whose display name text
 * contains "2", and it never reads the runtime context.
 */
package com.jetbrains.cidr.radler.featuresTrainer

import com.jetbrains.rider.services.popups.nova.PopupItem
import training.dsl.TaskRuntimeContext
import training.util.isToStringContains

internal object RadExtractLessonListItemFilter : Function2<TaskRuntimeContext, Any, Boolean> {

  override fun invoke(listItem: TaskRuntimeContext, item: Any): Boolean =
    item is PopupItem && isToStringContains(item.displayName.text, "2")
}
