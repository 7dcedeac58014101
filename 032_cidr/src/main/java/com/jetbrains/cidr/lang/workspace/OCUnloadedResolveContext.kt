/*
 * Describes a resolve context that is not loaded. It carries a display name plus optional hooks
 * for a description, load actions, a settings page, a priority and matching against a
 * configuration. Implementations must supply the name, ordering and equality; the other members
 * default to null, empty or neutral values.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.Nls

interface OCUnloadedResolveContext : Comparable<OCUnloadedResolveContext> {
  val displayName: @Nls String

  /**
   * Null means no settings page is offered for this context.
   */
  @JvmDefault
  val configurableToSelect: Class<out Configurable>?
    get() = null

  @JvmDefault
  val priority: PriorityAction.Priority
    get() = PriorityAction.Priority.NORMAL

  @JvmDefault
  @NlsContexts.DetailedDescription
  fun getUnloadedDescription(project: Project): String? = null

  @JvmDefault
  fun getLoadIntentionActions(project: Project): Collection<IntentionAction> = emptyList()

  /**
   * By default a context is related to no configuration.
   */
  @JvmDefault
  fun isRelatedTo(config: OCResolveConfiguration): Boolean = false

  override fun compareTo(other: OCUnloadedResolveContext): Int

  override fun equals(other: Any?): Boolean

  override fun hashCode(): Int
}
