/*
 * Picks one image URL from a media JSON object: when both scale variants exist the display's
 * Retina flag decides, otherwise whichever variant exists is returned, or null.
 */
package com.jetbrains.cidr.documentation.db.json

import com.google.gson.JsonObject
import com.intellij.util.ui.UIUtil

private object ImageUrlSelector : (JsonObject?) -> String? {
  override fun invoke(mediaOutput: JsonObject?): String? {
    val scale2xUrl = if (mediaOutput != null) getStringPrimitiveValue(mediaOutput, "scale2x") else null
    val scale1xUrl = if (mediaOutput != null) getStringPrimitiveValue(mediaOutput, "scale1x") else null
    return when {
      scale2xUrl != null && scale1xUrl != null -> if (UIUtil.isRetina()) scale2xUrl else scale1xUrl
      else -> scale2xUrl ?: scale1xUrl
    }
  }
}
