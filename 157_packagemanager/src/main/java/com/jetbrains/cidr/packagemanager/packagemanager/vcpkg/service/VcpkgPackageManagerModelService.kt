/*
 * Keeps the application-wide set of configured vcpkg package managers and saves it as XML through
 * the platform's persistent state mechanism. getState writes one repository element per entry
 * under a mainNode root. loadState builds a fresh set from those elements and replaces the
 * previous set. add and remove change the same set that getPackages hands out, so callers see
 * later edits without re-reading.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.observable.properties.AtomicProperty
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import org.jdom.Element
import java.nio.file.Path

@Service
@State(name = "PackageManager", storages = [Storage("packageManager.xml")], reloadable = false)
class VcpkgPackageManagerModelService : PersistentStateComponent<Element> {
  companion object {
    fun getInstance(): VcpkgPackageManagerModelService = ApplicationManager.getApplication().getService(VcpkgPackageManagerModelService::class.java)
  }

  /**
   * Adding an entry equal to one already held, by VCPKGPackageManager's equality, leaves a single
   * copy.
   */
  private var packagesModel = mutableSetOf<VCPKGPackageManager>()

  override fun getState(): Element {
    val mainElement = Element("mainNode")
    for (packageManager in packagesModel) {
      val packageManagerElement = Element("repository")
      packageManagerElement.setAttribute("name", packageManager.name)
      packageManagerElement.setAttribute("path", packageManager.path.toString())
      packageManagerElement.setAttribute("baseUrl", packageManager.baseUrl)
      // The flag is read from its AtomicProperty at save time and stored as the text true or
      // false.
      packageManagerElement.setAttribute("forcedCMakeNinja", packageManager.isForcedBundledNinjaCMake.get().toString())
      mainElement.addContent(packageManagerElement)
    }
    return mainElement
  }

  private fun Element.elementName(): String = getAttributeValue("name")

  override fun loadState(state: Element) {
    packagesModel = state.getChildren("repository").map {
      VCPKGPackageManager(
        name = it.elementName(), path = Path.of(it.getAttributeValue("path")),
        baseUrl = it.getAttributeValue("baseUrl"), isForcedBundledNinjaCMake = AtomicProperty(
          (it.getAttributeValue("forcedCMakeNinja") ?: "false").toBoolean()
        )
      )
    }.toMutableSet()
  }

  fun add(packageManager: VCPKGPackageManager) {
    packagesModel.add(packageManager)
  }

  fun remove(packageManager: VCPKGPackageManager) {
    packagesModel.remove(packageManager)
  }

  /**
   * Returns the backing set itself, not a copy, so a reference taken before loadState still points
   * at the replaced set.
   */
  fun getPackages(): Set<VCPKGPackageManager> = packagesModel
}
