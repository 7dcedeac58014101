/*
 * Keeps one shared FileAttribute per project key, creating it on first request under a lock and
 * returning the same instance afterwards. The companion fetches the application-level service and
 * throws with diagnostic details if it is absent.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.jetbrains.cidr.lang.OCLog
import java.util.LinkedHashMap

@Service
class SerializationAttributeService {
  private val myFileCacheAttributes: MutableMap<String, FileAttribute> = LinkedHashMap()

  fun getFileCacheAttributeForProjectKey(key: String, version: Int): FileAttribute {
    val attribute: FileAttribute = synchronized(myFileCacheAttributes) {
      // The first caller's version is stored for the key; LinkedHashMap is not thread-safe, hence
      // the lock.
      return@synchronized myFileCacheAttributes.computeIfAbsent(key) { FileAttribute(it, version, /*fixedSize = */false) }
    }
    // A later request for the same key with a different version fails this check and reports the
    // stored version.
    OCLog.LOG.assertTrue(attribute.getVersion() == version, attribute.getVersion())
    return attribute
  }

  companion object {
    @JvmStatic
    val instance: SerializationAttributeService
      get() {
        val serviceClass: Class<SerializationAttributeService> = SerializationAttributeService::class.java
        return ApplicationManager.getApplication().getService(serviceClass)
               ?: throw RuntimeException(
                 "Cannot find service " + serviceClass.getName() +
                 " (classloader=" + serviceClass.getClassLoader() +
                 ", client=" + ClientId.currentOrNull +
                 ")")
      }
  }
}
