/*
 * Sends diagnostics from module map deserialization and building to the per-project building
 * logging service, and sends one warning to the IDE logger. Each report method gets the service
 * for its project, turns its inputs into strings, and hands them over under a fixed key. `write`
 * takes a sequence of entries, while `append` takes a lambda that builds one text block. The keys
 * cover the stages: roots, prepared packs, raw, valid and assembled packs, dependency
 * initialization, and building.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapAssembledPack
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapBundledSerializationData
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapInitialDeserializationPack
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapProjectSerializedData
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapReference
import com.jetbrains.cidr.lang.modulemap.serialization.RootsWithConfigurations
import com.jetbrains.cidr.lang.modulemap.serialization.SerializedModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPackWithRoot
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.logging.OCBuildingLoggingService
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import kotlin.jvm.JvmField

@Suppress("UnstableApiUsage")
object ModuleMapLog{

  @JvmField
  val LOG = Logger.getInstance(ModuleMapLog::class.java)

  fun reportDeserializationStarted(project: Project, roots: RootsWithConfigurations) {
    // Despite its name, this variable holds the building logging service, not a PSI manager.
    val psiManager = OCBuildingLoggingService.getService(project)
    // Only the root text of each key is written, and the configurations mapped to each root are
    // dropped.
    psiManager.write("deserializationRoots", roots.entries.asSequence()
      .map { ModuleMapUtil.getRootText(it.key) } )
  }

  fun reportDeserializationIsDisabled() {
    // This goes to the IDE log, not the building log, because there is no project to get the
    // service from.
    LOG.warn("Skipping module map deserialization")
  }

  fun reportDeserializationPacksCreated(project: Project, preparedPacks: List<ModuleMapInitialDeserializationPack>) {
    val psiManager = OCBuildingLoggingService.getService(project)
    psiManager.write("deserializationPacks", preparedPacks.asSequence()
      .map { it.toString() }
    )
  }

  fun reportDeserializationRawPacks(project: Project, packs: List<ModuleMapAssembledPack>) {
    val psiManager = OCBuildingLoggingService.getService(project)
    psiManager.write("deserializationRawPacks", packs.asSequence()
      .map { it.toString() }
    )
  }

  fun reportValidPacks(project: Project, packs: List<ModuleMapAssembledPack>) {
    val psiManager = OCBuildingLoggingService.getService(project)
    psiManager.write("deserializationValidPacks", packs.asSequence()
      .map { it.toString() }
    )
  }

  fun reportRefToSerializedModuleMap(project: Project, refToSerializedModuleMap: Map<ModuleMapReference, SerializedModuleMap?>) {
    val psiManager = OCBuildingLoggingService.getService(project)
    // Each map entry is written as its own string, so references mapped to a null
    // SerializedModuleMap still appear, showing null.
    psiManager.write("refToSerializedModuleMap", refToSerializedModuleMap.asSequence()
      .map { "${it}" }
    )
  }

  fun reportDeserializedData(
    pack: ModuleMapInitialDeserializationPack,
    bundledData: ModuleMapBundledSerializationData?,
    projectData: ModuleMapProjectSerializedData?
  ) {
    // There is no project parameter, so the project comes from the pack's module map root.
    val psiManager = OCBuildingLoggingService.getService(pack.info.moduleMapRoot.project)
    // The block ends with a newline, so repeated appends for different packs stay on separate
    // lines.
    psiManager.append("deserializedData") {
      "pack=$pack\nbundledData=$bundledData\nprojectData=$projectData\n"
    }
  }

  fun reportAssembledPack(pack: ModuleMapInitialDeserializationPack, assembledPack: ModuleMapAssembledPack?) {
    val psiManager = OCBuildingLoggingService.getService(pack.info.moduleMapRoot.project)
    psiManager.append("assembledData") {
      "pack=$pack\nassembledPack=$assembledPack\n"
    }
  }

  fun reportDependenciesInitialized(project: Project, initializedPacks: List<ModuleMapPackWithRoot>?) {
    val psiManager = OCBuildingLoggingService.getService(project)
    // A null list means initialization failed, and a single placeholder line is written in its
    // place, while an empty list writes no entries.
    psiManager.write("initializedDependencies",
      initializedPacks?.asSequence()?.map {
        it.toString()
      } ?: sequenceOf("<dependency initialization failed>")
    )
  }

  fun reportBuilding(
    project: Project,
    root: HeadersSearchRoot,
    configuration: OCResolveConfiguration?,
    serializationSession: SerializationSession?,
    inclusionContext: OCInclusionContext?,
  ) {
    val psiManager = OCBuildingLoggingService.getService(project)
    // Null arguments show up as "null" in the string template, so each of the four values still
    // gets its own line.
    psiManager.append("buildingModuleMap") {
      "${root}\n" +
      "${configuration}\n" +
      "${serializationSession}\n" +
      "${inclusionContext}\n"
    }
  }

}
