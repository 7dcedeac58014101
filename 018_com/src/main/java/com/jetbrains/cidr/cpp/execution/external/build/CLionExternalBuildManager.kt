package com.jetbrains.cidr.cpp.execution.external.build

import com.jetbrains.cidr.cpp.CPPLog
import com.intellij.openapi.project.Project
import org.jdom.Element
import org.jetbrains.annotations.NonNls
import java.util.UUID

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
 * Inverse of deserializeTarget. Element and attribute names must match on both sides, or stored
 * targets stop loading.
 */
internal fun serializeTarget(target: CLionExternalBuildTarget, project: Project): Element {
    val targetElement = Element(TARGET_ELEMENT)

    targetElement.setAttribute(TARGET_ID_ATTRIBUTE, target.id.toString())
    targetElement.setAttribute(TARGET_NAME_ATTRIBUTE, target.name)
    targetElement.setAttribute(TARGET_DEFAULT_CONFIGURATION_TYPE, target.defaultType.name)
    target.buildConfigurations.forEach {
        val configurationElement = serializeBuildConfiguration(it, project)
        targetElement.addContent(configurationElement)
    }

    return targetElement
}

private fun serializeBuildConfiguration(
    configuration: CLionExternalBuildConfiguration,
    project: Project
): Element {
    val configurationElement = Element(CONFIGURATION_ELEMENT)
    configurationElement.setAttribute(CONFIGURATION_ID_ATTRIBUTE, configuration.id.toString())
    configurationElement.setAttribute(CONFIGURATION_NAME_ATTRIBUTE, configuration.name)
    // Omitted when null; reading a missing attribute gives null back.
    configuration.toolchainName?.let {
        configurationElement.setAttribute(CONFIGURATION_TOOLCHAIN_ATTRIBUTE, it)
    }

    // The type-specific control writes one element as the only child. On load, the type attribute
    // picks the control and only the first child is read.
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

internal fun deserializeTarget(
    targetElement: Element,
    project: Project
): CLionExternalBuildTarget? {
    // A missing or malformed id gives null, and the target is then built without one.
    val id = deserializeId(targetElement, TARGET_ID_ATTRIBUTE)
    // A target without a name cannot be restored and is dropped.
    val name = targetElement.getAttributeValue(TARGET_NAME_ATTRIBUTE) ?: return null
    // The triple is not stored; it is taken from the project name on every load.
    val triple = project.name
    // A missing or unknown type name gives null; unknown ones are also logged.
    val defaultType = stringToType(targetElement.getAttributeValue(TARGET_DEFAULT_CONFIGURATION_TYPE))
    val configurationChildren = targetElement.getChildren(CONFIGURATION_ELEMENT)
    val configurations = configurationChildren.mapNotNull {
        deserializeConfiguration(it, project)
    }

    return id?.let {
        CLionExternalBuildTarget(name, triple, configurations, defaultType, it)
    } ?: CLionExternalBuildTarget(name, triple, configurations, defaultType)
}

private fun deserializeConfiguration(
    configurationElement: Element,
    project: Project
): CLionExternalBuildConfiguration {
    val id = deserializeId(configurationElement, CONFIGURATION_ID_ATTRIBUTE)
    // A configuration without a name falls back to "Default" instead of being dropped.
    val name = configurationElement.getAttributeValue(CONFIGURATION_NAME_ATTRIBUTE) ?: DEFAULT_CONFIGURATION_NAME
    val toolchainName = configurationElement.getAttributeValue(CONFIGURATION_TOOLCHAIN_ATTRIBUTE)
    val buildElement = configurationElement.getChild(CONFIGURATION_BUILD_ELEMENT)
    // An unknown type or an empty section gives null for that part only; the rest of the
    // configuration still loads.
    val buildConfiguration = buildElement?.let { deserializeExternalConfiguration(it, project) }

    val cleanElement = configurationElement.getChild(CONFIGURATION_CLEAN_ELEMENT)
    val cleanConfiguration = cleanElement?.let { deserializeExternalConfiguration(it, project) }

    return id?.let {
        CLionExternalBuildConfiguration(name, buildConfiguration, cleanConfiguration, toolchainName, it)
    } ?: CLionExternalBuildConfiguration(name, buildConfiguration, cleanConfiguration, toolchainName)
}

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

private fun deserializeExternalConfiguration(
    configurationElement: Element,
    project: Project
): CLionExternalConfiguration? {
    val typeString = configurationElement.getAttributeValue(CONFIGURATION_TYPE_ATTRIBUTE)
    val type = stringToType(typeString) ?: return null
    val configurationChildElement = configurationElement.children.firstOrNull() ?: return null
    val configurationControl = CLionExternalConfigurationControl.getInstance(project, type)

    return configurationControl.deserialize(configurationChildElement)

}

/**
 * Names must match the enum constants exactly, as written via name on save, because valueOf is
 * case-sensitive.
 */
private fun stringToType(typeString: String?) = typeString?.let {
    try {
        CLionExternalConfiguration.Type.valueOf(typeString)
    } catch (e: IllegalArgumentException) {
        CPPLog.LOG.warn("External configuration of type \"$typeString\" is unknown. Known configuration types are: ${CLionExternalConfiguration.Type.values()}. Is the required plug-in missing?")
        null
    }
}
