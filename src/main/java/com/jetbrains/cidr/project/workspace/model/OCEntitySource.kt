package com.jetbrains.cidr.project.workspace.model

import com.intellij.platform.workspace.jps.CustomModuleEntitySource
import com.intellij.platform.workspace.jps.JpsFileEntitySource
import com.intellij.platform.workspace.storage.DummyParentEntitySource
import com.intellij.platform.workspace.storage.EntitySource

/**
 * Marks the entities the roots synchronizer creates, so that it can find and replace them on the next update.
 */
interface OCEntitySource : EntitySource

/** The source of the roots imported from the build system's project model. */
object OCImportedEntitySource : OCEntitySource

/** The source of the roots the user marked by hand. */
object OCUserMarkedRootsEntitySource : EntitySource

/** The module created by the roots synchronizer, stored in the .iml file of [internalSource]. */
data class OCImportedModuleEntitySource(override val internalSource: JpsFileEntitySource) : OCEntitySource, CustomModuleEntitySource

/** The module entity created before the project model is imported; it only stands for the module stored in [internalSource]. */
data class OCEntityDummyModuleSource(override val internalSource: JpsFileEntitySource) : OCEntitySource, DummyParentEntitySource,
                                                                                          CustomModuleEntitySource
