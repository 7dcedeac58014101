/*
 * Keeps per-device caches of application icons keyed by bundle id, each scaled to an 18-pixel
 * width. The companion map hands out one cache per device id. Callers fill a cache with
 * fetchOrCache, which asks the device helper for the bundle's image, and read it with
 * getCachedIcon, which falls back to a shared default icon. That default comes from the macOS
 * workspace icon for a file type, exported as PNG bytes through Foundation calls, or is an empty
 * scaled icon when that yields nothing.
 */
package com.jetbrains.cidr.execution

import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.Foundation.NSAutoreleasePool
import com.intellij.ui.mac.foundation.Foundation.NSData
import com.intellij.ui.mac.foundation.ID
import com.intellij.ui.mac.foundation.NSWorkspace
import com.intellij.util.ImageLoader
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBImageIcon
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import org.jetbrains.annotations.NonNls

class JBDeviceIconsCache {
  private val myApplicationIconsCache = ConcurrentHashMap<String, Icon>()
  companion object {
    const val DEFAULT_APP_ICON_SIZE = 18
    // Computed once when the companion initialises, so the native Foundation calls run at most
    // once.
    val DEFAULT_APP_ICON: Icon = defaultAppIcon() ?: JBUI.scale(EmptyIcon.create(DEFAULT_APP_ICON_SIZE))
    private val cachesForDevices = ConcurrentHashMap<String, JBDeviceIconsCache>()
    private fun createScaledIcon(image: java.awt.Image): JBImageIcon? {
      val imageWidth = image.getWidth(null)
      val imageHeight = image.getHeight(null)
      // A non-positive size means the width is unknown, so null is returned and callers use the
      // default.
      if (imageWidth <= 0 || imageHeight <= 0) return null
      // Scale comes from width alone, keeping the aspect ratio: a 36x36 image gives 0.5 and
      // becomes 18x18, while 36x72 becomes 18x36.
      val scale = DEFAULT_APP_ICON_SIZE.toDouble() / imageWidth
      val scaledImage = ImageLoader.scaleImage(image, scale)
      return JBImageIcon(scaledImage)
    }

    private fun defaultAppIcon(): Icon? {
      val image = imageForFileType("'APPL'") ?: return null
      return createScaledIcon(image)
    }

    private fun imageForFileType(@NonNls fileType: String): java.awt.Image? {
      // Drained in the finally block, so autoreleased objects are freed even on the early null
      // return.
      val pool: NSAutoreleasePool = NSAutoreleasePool()
      try {
        val workspace: ID = NSWorkspace.getInstance()
        val iconImage = Foundation.invoke(workspace, "iconForFileType:", Foundation.nsString(fileType))
        val cgImage = Foundation.invoke(iconImage, "CGImageForProposedRect:context:hints:", ID.NIL, ID.NIL, ID.NIL)
        val bitmapRep = Foundation.invoke(Foundation.invoke(Foundation.getObjcClass("NSBitmapImageRep"), "alloc"), "initWithCGImage:", cgImage)
        // 4 is the PNG bitmap file type
        val data = Foundation.invoke(bitmapRep, "representationUsingType:properties:", 4, ID.NIL)
        if (Foundation.isNil(data)) return null
        return NSData(data).createImageFromBytes()
      }
      finally {
        pool.drain()
      }
    }

    // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent callers for one id end
    // up sharing one instance.
    fun cacheForDevice(id: String): JBDeviceIconsCache = cachesForDevices.getOrPut(id) { JBDeviceIconsCache() }
  }

  private suspend fun fetchIconOrDefault(device: ExtensionsDebuggingHelper, appInfo: HostApplicationInfo): Icon {
    // A missing image or one that fails to scale both yield the default, and that default then
    // gets cached like a real icon.
    return device.fetchIconImageForBundle(appInfo)?.let(::createScaledIcon) ?: DEFAULT_APP_ICON
  }

  /**
   * Reads only and never fetches, so it returns the default until fetchOrCache has stored
   * something.
   */
  fun getCachedIcon(bundleId: String): Icon = myApplicationIconsCache[bundleId] ?: DEFAULT_APP_ICON

  suspend fun fetchOrCache(device: ExtensionsDebuggingHelper, appInfo: HostApplicationInfo, forceFetch: Boolean) {
    // A forced fetch overwrites any entry. Otherwise a fetch happens only when the bundle is
    // absent, and putIfAbsent keeps any entry another call stored during the suspended fetch.
    if (forceFetch) {
      myApplicationIconsCache[appInfo.bundleId] = fetchIconOrDefault(device, appInfo)
    }
    else if (myApplicationIconsCache[appInfo.bundleId] == null) {
      myApplicationIconsCache.putIfAbsent(appInfo.bundleId, fetchIconOrDefault(device, appInfo))
    }
  }
}
