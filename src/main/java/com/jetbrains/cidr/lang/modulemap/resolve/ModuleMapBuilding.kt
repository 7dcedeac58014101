package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.findModuleMapVirtualFile
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbolBuilder
import com.jetbrains.cidr.lang.modulemap.symbols.impl.EmptyModuleMapImpl
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import java.io.IOException

/**
 * Builds the module map a header search root declares (its module.modulemap, else module.map) for
 * the inclusion context, or for the configuration's signature context when none is given. A root
 * without a readable module map file gets the empty map.
 */
fun buildModuleMap(root: HeadersSearchRoot,
                   configuration: OCResolveConfiguration?,
                   serializationSession: SerializationSession?,
                   inclusionContext: OCInclusionContext?): ModuleMap {
  val file = root.findModuleMapVirtualFile() ?: return EmptyModuleMapImpl
  val directory = file.parent ?: return EmptyModuleMapImpl
  val text = try {
    VfsUtilCore.loadText(file)
  }
  catch (e: IOException) {
    ModuleMapLog.LOG.info("IOException reading module map at path ${file.path}", e)
    return EmptyModuleMapImpl
  }
  val context = inclusionContext ?: ModuleMapSymbolBuilder.createSignatureContext(configuration)
  return ModuleMapSymbolBuilder.buildModuleMap(text, directory, context)
}
