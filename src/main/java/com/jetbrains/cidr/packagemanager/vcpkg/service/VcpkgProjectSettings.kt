/*
 * Holds four per-project boolean switches for vcpkg automation, stored in the workspace file.
 * getState writes each switch as a child element named after the field, with a "value" attribute.
 * loadState reads them back and uses the fields' initial defaults when an element or its attribute
 * is missing.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import org.jdom.Element

@Service(Service.Level.PROJECT)
@State(name = "VCPKGProject", storages = [Storage("\$WORKSPACE_FILE\$")])
class VcpkgProjectSettings : PersistentStateComponent<Element> {
  var isAutomaticCheckingOnLaunch = false
  var isAutomaticFoundErrors = true
  var isAutomaticReloadCMake = true
  var isAutomaticBootstrapAfterUpdate = false

  override fun getState(): Element {
    val mainElement = Element("mainNode")

    // Each switch becomes an element such as isAutomaticReloadCMake with value="true".
    fun addToMainElement(name: String, value: Boolean) {
      mainElement.addContent(Element(name).apply { setAttribute("value", value.toString()) })
    }

    addToMainElement("isAutomaticCheckingOnLaunch", isAutomaticCheckingOnLaunch)
    addToMainElement("isAutomaticFoundErrors", isAutomaticFoundErrors)
    addToMainElement("isAutomaticReloadCMake", isAutomaticReloadCMake)
    addToMainElement("isAutomaticBootstrapAfterUpdate", isAutomaticBootstrapAfterUpdate)
    return mainElement
  }

  override fun loadState(state: Element) {
    fun getBooleanElement(name: String): Boolean? {
      // Only the first child with this name is used. If there is none, the caller falls back to
      // the default.
      val element = state.getChildren(name).firstOrNull() as Element? ?: return null
      return element.getAttribute("value")?.booleanValue
    }

    // These fallbacks match the field initializers. For example, a workspace file with no
    // isAutomaticFoundErrors element loads it as true.
    isAutomaticCheckingOnLaunch = getBooleanElement("isAutomaticCheckingOnLaunch") ?: false
    isAutomaticFoundErrors = getBooleanElement("isAutomaticFoundErrors") ?: true
    isAutomaticReloadCMake = getBooleanElement("isAutomaticReloadCMake") ?: true
    isAutomaticBootstrapAfterUpdate = getBooleanElement("isAutomaticBootstrapAfterUpdate") ?: false
  }

  companion object {
    /**
     * Each project has its own instance.
     */
    fun getInstance(project: Project): VcpkgProjectSettings = project.getService(VcpkgProjectSettings::class.java)
  }
}
