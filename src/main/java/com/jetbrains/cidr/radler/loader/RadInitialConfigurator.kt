/*
 * On application start, sets the host options layer policy every time, then applies one-time
 * defaults guarded by a persisted flag. Only the documentation popup is gated, so a user who later
 * turns it off keeps it off on every following start.
 */
package com.jetbrains.cidr.radler.loader

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.blockingContext
import com.jetbrains.rider.settings.OptionsUtilsHost
import kotlinx.coroutines.CoroutineScope

class RadInitialConfigurator : ApplicationInitializedListener {
  companion object {
    private const val INITIAL_CFG_PROPERTY = "Rad.Init.Cfg.1"
  }

  override suspend fun execute(asyncScope: CoroutineScope) = blockingContext {
    val logger = Logger.getInstance(RadInitialConfigurator::class.java)
    logger.info("Starting initial configuration...")
    OptionsUtilsHost.setAllowManageLayer(false)
    OptionsUtilsHost.setLayer(OptionsUtilsHost.lowPriorityIdeaSettingsLayer)
    OptionsUtilsHost.setAllowSchemeSupport(true)

    val instance = PropertiesComponent.getInstance()
    // One-time defaults, applied only on the first run
    if (!instance.getBoolean(INITIAL_CFG_PROPERTY)) {
      // Renaming INITIAL_CFG_PROPERTY would make this block run once more for every existing
      // installation.
      instance.setValue(INITIAL_CFG_PROPERTY, true)
      Logger.getInstance(RadInitialConfigurator::class.java).info("Enabling signature documentation auto-popup")
      CodeInsightSettings.getInstance().AUTO_POPUP_JAVADOC_INFO = true
    }
  }
}
