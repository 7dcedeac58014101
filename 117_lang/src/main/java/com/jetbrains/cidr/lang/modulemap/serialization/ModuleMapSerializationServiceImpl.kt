/*
 * Drives module map serialization for one project. Serialization builds packs from a
 * `ModuleMapSerializationSession` and passes them to the concurrent service with this service as
 * the disposable parent. Disposing this service therefore expires any outstanding workers.
 * Deserialization is delegated to a `ModuleMapDeserializationSession`. Per-root info combines a
 * content hash with serialization and bundled storages; each comes from the first
 * `cidr.lang.moduleMapRootSerializer` extension returning non-null, with a built-in fallback
 * otherwise.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot

class ModuleMapSerializationServiceImpl(val project: Project) : ModuleMapSerializationService {
  /**
   * The registry flag is read only once, at construction. The periodic serializer is registered as
   * a child of this service, so it is disposed together with it.
   */
  init {
    if (Registry.`is`("cidr.module.maps.run.periodic.serialization")) {
      val periodicSerializer = ModuleMapPeriodicSerializer(project)
      Disposer.register(this, periodicSerializer)
      periodicSerializer.schedule()
    }
  }

  override fun serializeModuleMaps(indicator: ProgressIndicator) {
    val moduleMapSerializationSession = ModuleMapSerializationSession(this, project)
    val serializationPacks = moduleMapSerializationSession.buildSerializationPacks()
    ModuleMapConcurrentSerializationService.getInstance().serialize(serializationPacks, indicator,this)
  }

  override fun deserializeModuleMaps(indicator: ProgressIndicator, roots: RootsWithConfigurations) {
    // This extra read action runs only when trace logging is enabled and does not affect the
    // deserialization that follows.
    if(ModuleMapLog.LOG.isTraceEnabled()) {
        ApplicationManager.getApplication().runReadAction(DeserializeModuleMapsReadAction(roots))
    }
    val deserializationSession = ModuleMapDeserializationSession(project,this)
    deserializationSession.deserializeModuleMaps(indicator, roots)
  }

  override fun createSerializationInfo(moduleMapRoot: ModuleMapRoot): ModuleMapSerializationInfo {
    val contentHashCode =  calculateContentHashCode(moduleMapRoot)
    return ModuleMapSerializationInfo(contentHashCode, moduleMapRoot, getSerializationStorage(moduleMapRoot),getBundledStorage(moduleMapRoot))
  }

  /**
   * Extensions are consulted in list order and the first non-null hash wins. The whole computation
   * runs in a read action because the default hash walks the root's children.
   */
  override fun calculateContentHashCode(root: ModuleMapRoot): ModuleMapHash {
    return ApplicationManager.getApplication().runReadAction(Computable {

      serialization_ep.getExtensionList().firstNotNullOfOrNull {
        it.calculateHashCode(root)
      } ?: calculateDefaultContentHashCode(root)
    })
  }

  private fun calculateDefaultContentHashCode(root: ModuleMapRoot): ModuleMapHash {
    // The local `hash` only seeds the processor: with a seed of 0, the processor accumulates its
    // own value, and that value is returned while this variable stays 0.
    var hash = 0L

    val processor = ContentHashPsiProcessor(hash)
    root.root.processChildren(processor)
    return ModuleMapHash(processor.hash)
  }

  override fun getSerializationStorage(root: ModuleMapRoot): ModuleMapSerializationStorage {
    // When no extension supplies storage, `None` is returned rather than null.
    return serialization_ep.getExtensionList().firstNotNullOfOrNull { it.getStorage(root) } ?: ModuleMapSerializationStorage.None
  }

  private fun getBundledStorage(moduleMapRoot: ModuleMapRoot): ModuleMapSerializationBundledStorage {
    return serialization_ep.getExtensionList().firstNotNullOfOrNull { it.getBundledStorage(moduleMapRoot) } ?: ModuleMapSerializationBundledStorage.None
  }

  override fun dispose() {}

  companion object {
    private val serialization_ep = ExtensionPointName<ModuleMapRootSerializer>("cidr.lang.moduleMapRootSerializer")
  }
}
