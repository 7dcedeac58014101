/*
 * Loads the native device framework, creates a service delegate and opens an XPC connection to the
 * bundled device service, then routes selector calls through that one connection via static
 * helpers. Construction runs the setup once. After a connect attempt, the connection's delegate
 * registers the service delegate as client and sends the device-support directories and the
 * developer directory. Callers reach the connection through the application-level service
 * instance, waiting with a timeout, polling against a progress indicator, or invoking directly.
 */
package com.jetbrains.cidr.execution

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.Foundation.nsString
import com.intellij.ui.mac.foundation.ID
import com.intellij.util.ArrayUtil
import com.jetbrains.cidr.CidrNativeLibraryPaths
import com.jetbrains.cidr.CocoaCommonBundle
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.execution.deviceSupport.AMDevice
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceManager
import com.jetbrains.cidr.execution.deviceSupport.OCDeviceLog
import com.jetbrains.cidr.xcode.Mapper
import com.jetbrains.cidr.xcode.XPCServiceConnection
import com.jetbrains.cidr.xcode.XPCServiceConnectionDelegate
import com.jetbrains.cidr.xcode.Xcode
import com.sun.jna.NativeLibrary
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.NonNls

class JBDeviceFramework {
  private val xpcServiceConnection = XPCServiceConnection(
    "JBDevice.framework/Versions/A/Resources/JBDeviceService",
    createDelegate()
  ) { OCDeviceLog.LOG.isTraceEnabled }

  /**
   * Stays null unless the framework loaded, so afterConnectAttempt then skips registering a
   * client.
   */
  private var serviceDelegate: ID? = null

  init {
    initComponent()
  }

  private fun initComponent() {
    // Without Xcode nothing is loaded and no connection is established.
    if (!Xcode.isInstalled()) return
    val application = ApplicationManager.getApplication()
    var frameworkLoaded = false

    try {
      val jbDevicePath = OCPathManager.getBinFile("JBDevice.framework/Versions/A/JBDevice").absolutePath
      // Loading by absolute path must succeed before the connection is set up; on failure
      // frameworkLoaded stays false and the whole setup below is skipped.
      NativeLibrary.getInstance(jbDevicePath)
      frameworkLoaded = true
    }
    catch(e : UnsatisfiedLinkError) {
      // Only reported as an error in an interactive IDE
      if (application.isUnitTestMode || application.isHeadlessEnvironment) {
        OCDeviceLog.LOG.warn("JBDevice framework was not loaded: ${e.message}")
      } else {
        OCDeviceLog.LOG.error("JBDevice framework was not loaded: ${e.message}")
      }
    }

    if (frameworkLoaded) {
      serviceDelegate = AMDeviceManager.getInstance().createServiceDelegate()

      val extraSearchFolders = listOf(
        Xcode.getSubFilePath("Platforms/MacOSX.platform/Developer/Library/Frameworks"),
        Xcode.getApplicationContentsSubFilePath("PlugIns/Xcode3Core.ideplugin/Contents/Frameworks"),
        Xcode.getApplicationContentsSubFilePath("Frameworks")
      )

      CidrNativeLibraryPaths.libObjCHelper.path = OCPathManager.getBinFile("libObjCHelper.dylib").absolutePath

      // From Xcode 12 on, the directory containing the Xcode base file is passed as an extra
      // system path; older versions get none.
      val additionalSystemPaths =
        if (Xcode.getVersion().lessThan(12)) emptyList()
        else listOf(Xcode.getBaseFile().parent)

      xpcServiceConnection.establishConnection(extraSearchFolders, additionalSystemPaths)
    }
  }

  private fun createDelegate(): XPCServiceConnectionDelegate {
    return object : XPCServiceConnectionDelegate {
      override fun afterConnectAttempt() {
        // The client is registered before initialization so the service already has it when it
        // processes the directory setup.
        serviceDelegate?.let {
          xpcServiceConnection.invokeService("setClient:", it)
        }
        xpcServiceConnection.invokeService("initializeWithDeviceSupportDirs:developerDir:", findDeveloperImageDirs(),
                                           nsString(Xcode.getBasePath()))
      }

      override fun getRemoteObjectInterface(): ID {
        return Foundation.invoke("JBDeviceServiceInterfaces", "serviceInterface")
      }

      override fun onDisconnect() {}

    }
  }

  /**
   * Builds an NSDictionary keyed by each device type's native type, with the absolute path under
   * the Xcode base of the second directory name from the pair as the value; types without a native
   * type are skipped.
   */
  private fun findDeveloperImageDirs(): ID {
    val types = mutableListOf<String>()
    val paths = mutableListOf<String>()
    for (type in AMDevice.Type.values()) {
      val nativeType = type.nativeType ?: continue
      types.add(nativeType)
      paths.add(File(Xcode.getBaseFile(), AMDeviceManager.getUserAndSystemDeviceSupportDirectoryNames(type).second).absolutePath)
    }
    val dict = Foundation.createDict(ArrayUtil.toStringArray(types), ArrayUtil.toStringArray(paths))
    return dict
  }

  companion object {
    @JvmStatic
    val instance: JBDeviceFramework
      get() = ApplicationManager.getApplication().getService(JBDeviceFramework::class.java)

    @JvmStatic
    fun <T : Any?> getValueWithProgress(progressIndicator: ProgressIndicator, mapper: Mapper<T?>, @NonNls selector: String, vararg args: Any): T? {
      // Runs the request in GlobalScope and polls every 100 ms, so a cancelled indicator ends the
      // wait through checkCanceled. There is no time limit on this wait.
      val value = GlobalScope.async {
        getValue(mapper, selector) { args }
      }
      return runBlocking {
        while(true) {
          if (value.isCompleted) break
          delay(100)
          progressIndicator.checkCanceled()
        }
        value.await()
      }
    }

    @JvmStatic
    @Throws(AMDeviceException::class)
    fun <T : Any?> getValue(mapper: Mapper<T?>, timeoutSeconds: Int, @NonNls selector: String, vararg args: Any): T? {
      try {
        return runBlocking {
          // A timeout of 0 waits without limit; otherwise seconds become milliseconds, for example
          // 5 becomes 5000 ms.
          if (timeoutSeconds == 0)
            instance.xpcServiceConnection.getValue(mapper, selector) { args }
          else withTimeout(timeoutSeconds * 1000L) {
            instance.xpcServiceConnection.getValue(mapper, selector) { args }
          }
        }
      }
      catch (timeoutException: TimeoutCancellationException) {
        // The coroutine timeout is rethrown as the declared AMDeviceException with a localized
        // message.
        throw AMDeviceException(CocoaCommonBundle.message("dialog.message.timeout.when.communication.with.device"), timeoutException)
      }
    }

    suspend fun <T> getValue(mapper: Mapper<T?>, @NonNls selector: String, args: () -> Array<out Any>): T? =
      instance.xpcServiceConnection.getValue(mapper, selector, args)

    @JvmStatic
    operator fun invoke(@NonNls selector: String, vararg args: Any): ID =
      instance.xpcServiceConnection.invokeService(selector, *args)

    /**
     * Treats null, NIL and an integer value of 0 alike, so a NO result and a missing object both
     * count as failure.
     */
    @JvmStatic
    fun isNilOrNo(okValue: ID?): Boolean = okValue == null || okValue == ID.NIL || okValue.intValue() == 0

    @JvmStatic
    fun dumpTraceLogs() {
      instance.xpcServiceConnection.dumpTraceLogs()
    }
  }
}
