/*
 * A disposable whose disposal sets XCUnloadedResolveContextsSettings.overrideSettings back to
 * null.
 */
package com.jetbrains.cidr.xcode.settings

import com.intellij.openapi.Disposable

private object OverrideSettingsDisposable : Disposable {
  override fun dispose() {
    XCUnloadedResolveContextsSettings.overrideSettings = null
  }
}
