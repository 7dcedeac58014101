/*
 * Stores a project's external build targets as XML and announces every change to them as a list of
 * events. The targets setter diffs the current list against the new one with targetEvents under a
 * lock, stores a copy, and publishes any events on the message bus. loadState goes through the
 * same setter, so loading stored state also publishes events. getState and loadState convert each
 * target with serializeTarget and deserializeTarget, which nest configuration elements with
 * optional build and clean children; the content of those children is written and read by the
 * CLionExternalConfigurationControl for their type.
 */
package com.jetbrains.cidr.cpp.execution.external.build

import com.jetbrains.cidr.cpp.CPPLog
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.jdom.Element
import org.jetbrains.annotations.NonNls
import java.util.UUID

@NonNls
private const val STATE_ELEMENT = "externalBuild"
@NonNls
private const val TARGET_ELEMENT = "target"
@NonNls
private const val TARGET_ID_ATTRIBUTE = "id"
@NonNls
private const val TARGET_NAME_ATTRIBUTE = "name"
@NonNls
private const val TARGET_DEFAULT_CONFIGURATION_TYPE = "defaultType"
@NonNls
private const val CONFIGURATION_ELEMENT = "configuration"
@NonNls
private const val CONFIGURATION_ID_ATTRIBUTE = "id"
@NonNls
private const val CONFIGURATION_NAME_ATTRIBUTE = "name"
@NonNls
private const val CONFIGURATION_TOOLCHAIN_ATTRIBUTE = "toolchainName"
@NonNls
private const val CONFIGURATION_BUILD_ELEMENT = "build"
@NonNls
private const val CONFIGURATION_CLEAN_ELEMENT = "clean"
@NonNls
private const val CONFIGURATION_TYPE_ATTRIBUTE = "type"
@NonNls
private const val DEFAULT_CONFIGURATION_NAME = "Default"

/**
 * Holds the external build targets of a project and stores them. Every change of the list is
 * published on [CLionExternalBuildManagerListener.TOPIC] as the events that lead from the old list
 * to the new one.
 */
@State(name = "CLionExternalBuildManager", storages = [Storage("customTargets.xml")])
class CLionExternalBuildManager(private val project: Project) : PersistentStateComponent<Element> {
  /**
   * Volatile so the getter and getState can read without locking; the only write is in the setter,
   * under the lock.
   */
  @Volatile
  private var myTargets: List<CLionExternalBuildTarget> = emptyList()

  var targets: List<CLionExternalBuildTarget>
    get() = myTargets
    set(value) {
      val events = synchronized(this) {
        // Diffing and swapping in one synchronized block stops two concurrent setters from both
        // diffing against the same old list; toList stores a copy, so later changes to a mutable
        // list passed in do not alter the held targets.
        targetEvents(myTargets, value).also { myTargets = value.toList() }
      }
      if (events.isNotEmpty()) {
        // Called after the lock is released; sync publishing runs listeners such as
        // BuildTargetRenameListener on the setter's thread.
        project.messageBus.syncPublisher(CLionExternalBuildManagerListener.TOPIC).externalTargetsChanged(events)
      }
    }

  override fun getState(): Element {
    val state = Element(STATE_ELEMENT)
    myTargets.forEach { state.addContent(serializeTarget(it, project)) }
    return state
  }

  override fun loadState(state: Element) {
    // Targets without a name attribute are dropped, and because the setter is used, the load is
    // reported as events relative to the previously held list.
    targets = state.getChildren(TARGET_ELEMENT).mapNotNull { deserializeTarget(it as Element, project) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CLionExternalBuildManager = project.service()
  }
}

/**
 * Targets are matched by id: an id only in the old list is removed, one only in the new list is
 * added, and a kept id with another name is a rename. A reorder is reported only when nothing else
 * changed.
 */
internal fun targetEvents(
  old: List<CLionExternalBuildTarget>,
  new: List<CLionExternalBuildTarget>
): List<CLionExternalBuildManagerEvent> {
  val oldById = old.associateBy { it.id }
  val newIds = new.mapTo(HashSet()) { it.id }
  val events = mutableListOf<CLionExternalBuildManagerEvent>()
  // Removals come first in old-list order, followed by adds, renames and changes in new-list
  // order.
  old.filter { it.id !in newIds }.mapTo(events) { TargetRemoved(it) }
  for (target in new) {
    val before = oldById[target.id]
    when {
      before == null -> events += TargetAdded(target)
      // A target whose name and other fields both changed is reported only as a rename; old [id1
      // 'app'] and new [id1 'app2'] give one TargetRenamed.
      before.name != target.name -> events += TargetRenamed(before, target)
      // Any other difference found by equals counts as a change.
      before != target -> events += TargetChanged(before, target)
    }
  }
  // Example: old ids [1, 2] and new ids [2, 1] with equal targets produce no other events, so the
  // result is just TargetsReordered.
  if (events.isEmpty() && old.map { it.id } != new.map { it.id }) {
    events += TargetsReordered
  }
  return events
}

/**
 * Writes id and name every time, defaultType only when set, then one configuration child per build
 * configuration in list order.
 */
internal fun serializeTarget(target: CLionExternalBuildTarget, project: Project): Element {
    val targetElement = Element(TARGET_ELEMENT)

    targetElement.setAttribute(TARGET_ID_ATTRIBUTE, target.id.toString())
    targetElement.setAttribute(TARGET_NAME_ATTRIBUTE, target.name)
    target.defaultType?.let { targetElement.setAttribute(TARGET_DEFAULT_CONFIGURATION_TYPE, it.name) }
    target.buildConfigurations.forEach {
        val configurationElement = serializeBuildConfiguration(it, project)
        targetElement.addContent(configurationElement)
    }

    return targetElement
}

/**
 * Build and clean children are written only when present and carry their type name, which
 * deserializeExternalConfiguration uses to pick the control that reads the nested element back.
 */
private fun serializeBuildConfiguration(
    configuration: CLionExternalBuildConfiguration,
    project: Project
): Element {
    val configurationElement = Element(CONFIGURATION_ELEMENT)
    configurationElement.setAttribute(CONFIGURATION_ID_ATTRIBUTE, configuration.id.toString())
    configurationElement.setAttribute(CONFIGURATION_NAME_ATTRIBUTE, configuration.name)
    configuration.toolchainName?.let {
        configurationElement.setAttribute(CONFIGURATION_TOOLCHAIN_ATTRIBUTE, it)
    }

    configuration.build?.let {
        val buildElement = Element(CONFIGURATION_BUILD_ELEMENT)
        val buildConfigurationType = it.type
        buildElement.setAttribute(CONFIGURATION_TYPE_ATTRIBUTE, buildConfigurationType.name)
        val configurationControl = CLionExternalConfigurationControl.getInstance(project, buildConfigurationType)
        val externalConfigurationElement = configurationControl.serialize(it)
        buildElement.addContent(externalConfigurationElement)

        configurationElement.addContent(buildElement)
    }

    configuration.clean?.let {
        val cleanElement = Element(CONFIGURATION_CLEAN_ELEMENT)
        val buildConfigurationType = it.type
        cleanElement.setAttribute(CONFIGURATION_TYPE_ATTRIBUTE, buildConfigurationType.name)
        val configurationControl = CLionExternalConfigurationControl.getInstance(project, buildConfigurationType)
        val externalConfigurationElement = configurationControl.serialize(it)
        cleanElement.addContent(externalConfigurationElement)

        configurationElement.addContent(cleanElement)
    }

    return configurationElement
}

/**
 * Returns null only when the name attribute is missing; a missing or malformed id falls through to
 * the constructor call without an id.
 */
internal fun deserializeTarget(
    targetElement: Element,
    project: Project
): CLionExternalBuildTarget? {
    val id = deserializeId(targetElement, TARGET_ID_ATTRIBUTE)
    val name = targetElement.getAttributeValue(TARGET_NAME_ATTRIBUTE) ?: return null
    // The triple argument is filled from the project name rather than from anything stored in the
    // element.
    val triple = project.name
    val defaultType = stringToType(targetElement.getAttributeValue(TARGET_DEFAULT_CONFIGURATION_TYPE))
    val configurationChildren = targetElement.getChildren(CONFIGURATION_ELEMENT)
    val configurations = configurationChildren.mapNotNull {
        deserializeConfiguration(it as Element, project)
    }

    return id?.let {
        CLionExternalBuildTarget(name, triple, configurations, defaultType, it)
    } ?: CLionExternalBuildTarget(name, triple, configurations, defaultType)
}

/**
 * Does not fail on missing data: the name falls back to Default, and an absent or unreadable build
 * or clean part becomes null.
 */
private fun deserializeConfiguration(
    configurationElement: Element,
    project: Project
): CLionExternalBuildConfiguration {
    val id = deserializeId(configurationElement, CONFIGURATION_ID_ATTRIBUTE)
    val name = configurationElement.getAttributeValue(CONFIGURATION_NAME_ATTRIBUTE) ?: DEFAULT_CONFIGURATION_NAME
    val toolchainName = configurationElement.getAttributeValue(CONFIGURATION_TOOLCHAIN_ATTRIBUTE)
    val buildElement = configurationElement.getChild(CONFIGURATION_BUILD_ELEMENT)
    val buildConfiguration = buildElement?.let { deserializeExternalConfiguration(it, project) }

    val cleanElement = configurationElement.getChild(CONFIGURATION_CLEAN_ELEMENT)
    val cleanConfiguration = cleanElement?.let { deserializeExternalConfiguration(it, project) }

    return id?.let {
        CLionExternalBuildConfiguration(name, buildConfiguration, cleanConfiguration, toolchainName, it)
    } ?: CLionExternalBuildConfiguration(name, buildConfiguration, cleanConfiguration, toolchainName)
}

/**
 * A missing attribute yields null without throwing, and a malformed value also yields null, so
 * callers cannot tell the two cases apart.
 */
private fun deserializeId(element: Element, attributeName: String): UUID? = try {
    element.getAttributeValue(attributeName)?.let { UUID.fromString(it) }
} catch (e: IllegalArgumentException) {
    // WARNING: swallowing exception
    // IllegalArgumentException is thrown by UUID.fromString if attribute value is malformed
    null
} catch (e: NumberFormatException) {
    // WARNING: swallowing exception
    // NumberFormatException is thrown by UUID.fromString if attribute value can't be interpreted as long
    null
}

/**
 * Yields null when the type attribute is missing or names no known Type, or when the element has
 * no child; only the first child is handed to the control.
 */
private fun deserializeExternalConfiguration(
    configurationElement: Element,
    project: Project
): CLionExternalConfiguration? {
    val typeString = configurationElement.getAttributeValue(CONFIGURATION_TYPE_ATTRIBUTE)
    val type = stringToType(typeString) ?: return null
    val configurationChildElement = configurationElement.children.firstOrNull() as Element? ?: return null
    val configurationControl = CLionExternalConfigurationControl.getInstance(project, type)

    return configurationControl.deserialize(configurationChildElement)

}

/**
 * Maps a stored name to the Type enum by exact valueOf match. Null input gives null silently,
 * while an unknown name logs a warning and gives null, so a build or clean part saved with a type
 * that is now unknown is dropped instead of failing the whole load.
 */
private fun stringToType(typeString: String?) = typeString?.let {
    try {
        CLionExternalConfiguration.Type.valueOf(typeString)
    } catch (e: IllegalArgumentException) {
        CPPLog.LOG.warn("External configuration of type \"$typeString\" is unknown. Known configuration types are: ${CLionExternalConfiguration.Type.values().joinToString()}. Is the required plug-in missing?")
        null
    }
}
