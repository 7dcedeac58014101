// Stand-in for the product's ExtensionsDebuggingHelper: reaches a device or simulator through the native device framework to list apps, fetch their icons and host app extensions; no device or simulator is reachable here.
package com.jetbrains.cidr.execution.appExtensions

import com.jetbrains.cidr.execution.AppExtensionDTXEventsObserver
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import com.jetbrains.cidr.execution.JBDeviceIconsCache
import java.awt.Image
import javax.swing.Icon

open class ExtensionsDebuggingHelper(val deviceIdentifier: String) {
  /** The observer the device's DTX events go to; null while nothing listens. */
  @Volatile
  var dtxEventsObserver: AppExtensionDTXEventsObserver? = null
    private set

  fun setAppExtensionsDTXEventsObserver(observer: AppExtensionDTXEventsObserver?) {
    dtxEventsObserver = observer
  }

  /** The icon of the installed app; none without a device to read it from. */
  suspend fun fetchIconImageForBundle(appInfo: HostApplicationInfo): Image? = null

  /** Fetches the app's icon into this device's icon cache; a cached icon is kept unless [forceFetch]. */
  suspend fun fetchOrCacheAppIcon(appInfo: HostApplicationInfo, forceFetch: Boolean) {
    JBDeviceIconsCache.cacheForDevice(deviceIdentifier).fetchOrCache(this, appInfo, forceFetch)
  }

  /** The icon cached for the bundle on this device, else the default app icon. */
  fun getCachedIcon(bundleId: String): Icon = JBDeviceIconsCache.cacheForDevice(deviceIdentifier).getCachedIcon(bundleId)

  /** The applications installed for the platform family; none without a device to ask. */
  suspend fun getInstalledApplications(platformFamilyId: String): List<HostApplicationInfo> = emptyList()

  /** Launches (or attaches to) the host application and returns its pid; there is no device framework to do it. */
  @Throws(AMDeviceException::class)
  open fun launchOrAttachToHostApplication(debugInfo: AppExtensionsDebugInfo, restart: Boolean, postLaunchActionId: String?): Int =
    throw AMDeviceException("No device framework to launch ${debugInfo.hostApplicationInfo.bundleId} on $deviceIdentifier")

  /** Stops sending DTX events about the host application's extensions. */
  @Throws(AMDeviceException::class)
  fun stopObservingExtensionsDTXEvents(debugInfo: AppExtensionsDebugInfo, hostApplicationPid: Int, killHostApp: Boolean,
                                       postLaunchActionId: String?) {
    dtxEventsObserver = null
  }

  companion object {
    @JvmStatic
    fun forDevice(serialNumber: String): ExtensionsDebuggingHelper = ExtensionsDebuggingHelper(serialNumber)

    @JvmStatic
    fun forSimulator(udid: String): ExtensionsDebuggingHelper = ExtensionsDebuggingHelper(udid)
  }
}
