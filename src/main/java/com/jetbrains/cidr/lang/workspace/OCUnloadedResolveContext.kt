package com.jetbrains.cidr.lang.workspace

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.Nls

/**
 * Represents an additional context that could be active for some files in the project but isn't currently loaded.
 *
 * Instances should contain enough information to show the user what they represent as well as to load them
 * (via [getLoadIntentionActions]).
 *
 * @see OCUnloadedResolveContextsManager
 */
interface OCUnloadedResolveContext : Comparable<OCUnloadedResolveContext> {

  @get:Nls
  val displayName: String

  /**
   * By default a context has no description, settings page or load actions, normal priority, and
   * is related to no configuration.
   */
  fun getUnloadedDescription(project: Project): @NlsContexts.DetailedDescription String? = null

  fun getConfigurableToSelect(): Class<out Configurable>? = null
  fun getLoadIntentionActions(project: Project): Collection<IntentionAction> = emptyList()

  fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.NORMAL

  fun isRelatedTo(configuration: OCResolveConfiguration): Boolean = false

  /**
   * Declared without bodies, so every implementation must define its own equality and a matching
   * hash code.
   */
  override fun equals(other: Any?): Boolean

  override fun hashCode(): Int
}
