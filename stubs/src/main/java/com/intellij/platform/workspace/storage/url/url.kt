// Stand-in for the host platform's workspace model file URLs and their manager.
package com.intellij.platform.workspace.storage.url

interface VirtualFileUrl {
  val url: String

  val presentableUrl: String
    get() = url.removePrefix("file://")

  val fileName: String
    get() = url.substringAfterLast('/')

  fun append(relativePath: String): VirtualFileUrl

  /** The known URLs below this one. */
  fun getSubTreeFileUrls(): List<VirtualFileUrl> = emptyList()

  /** The URL of the directory holding this one; null at a file system root. */
  val parent: VirtualFileUrl?
    get() = null
}

interface VirtualFileUrlManager {
  fun getOrCreateFromUrl(uri: String): VirtualFileUrl

  fun findByUrl(uri: String): VirtualFileUrl?

  fun storeAndGet(url: String): VirtualFileUrl = getOrCreateFromUrl(url)
}

/** Keeps one URL object per URL string, so that equal URLs are the same object. */
class StandInVirtualFileUrlManager : VirtualFileUrlManager {
  private val urls = java.util.concurrent.ConcurrentHashMap<String, VirtualFileUrl>()

  private inner class Url(override val url: String) : VirtualFileUrl {
    override fun append(relativePath: String): VirtualFileUrl = getOrCreateFromUrl(url.trimEnd('/') + "/" + relativePath)
    override fun toString(): String = url

    override val parent: VirtualFileUrl?
      get() {
        val trimmed = url.trimEnd('/')
        val parentUrl = trimmed.substringBeforeLast('/', "")
        return if (parentUrl.isEmpty() || parentUrl.endsWith("/") || parentUrl.endsWith(":")) null else getOrCreateFromUrl(parentUrl)
      }

    override fun getSubTreeFileUrls(): List<VirtualFileUrl> {
      val prefix = url.trimEnd('/') + "/"
      return urls.values.filter { it.url.startsWith(prefix) }
    }
  }

  override fun getOrCreateFromUrl(uri: String): VirtualFileUrl = urls.computeIfAbsent(uri) { Url(it) }

  override fun findByUrl(uri: String): VirtualFileUrl? = urls[uri]
}
