package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage

/**
 * What is chosen in the package tree, by section, and what can be done with it.
 */
interface PackageTreeSelectable {
  val selectData: ObservableMutableProperty<SelectData>

  fun actionOnSelected(actionType: Action)

  /** The chosen packages of the sections: all packages, installed (classic mode), vcpkg.json (manifest mode). */
  data class SelectData(
    val selectedGlobal: List<DisplayableDependencyPackage>,
    val selectedInstalledClassic: List<VCPKGTripletDescriptionPackage>,
    val selectedInstalledManifest: List<DisplayableDependencyPackage>,
  )

  sealed class Action {
    object Install : Action()
    object Remove : Action()
    object Upgrade : Action()
  }
}
