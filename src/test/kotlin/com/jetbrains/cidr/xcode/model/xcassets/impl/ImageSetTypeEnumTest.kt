/*
 * Tests the display names and scale labels that ImageSetTypeEnum builds for asset catalog entries.
 * Each case passes a property holder made from string pairs and compares the text it produces,
 * covering launch images, plain image sets and app icons.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl

import com.jetbrains.cidr.xcode.model.xcassets.ImagePropertiesHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImageSetTypeEnumTest {
  /**
   * A minimal ImagePropertiesHolder over a map: getBool is true only for the exact string "true",
   * and hasProperty tells an absent key from any present value.
   */
  private fun spec(vararg props: Pair<String, String>) = object : ImagePropertiesHolder {
    val map = props.toMap()
    override fun getString(name: String) = map[name]
    override fun getBool(name: String) = map[name] == "true"
    override fun hasProperty(name: String) = name in map
  }

  @Test
  fun `launch image names join idiom, orientation, extent and version`() {
    val launch = spec("idiom" to "iphone", "orientation" to "portrait", "minimum-system-version" to "8.0")
    assertEquals("iPhone Portrait 8.0", ImageSetTypeEnum.LAUNCH_IMAGE.getDisplayName(launch))
    // 7.0 is left out; a missing version shows the iOS 5,6 label
    assertEquals("iPad", ImageSetTypeEnum.LAUNCH_IMAGE.getDisplayName(spec("idiom" to "ipad", "minimum-system-version" to "7.0")))
    assertEquals("iPad iOS 5,6", ImageSetTypeEnum.LAUNCH_IMAGE.getDisplayName(spec("idiom" to "ipad")))
  }

  @Test
  fun `scale text prefers known subtypes, then scale, then 1x`() {
    // The known subtype retina4 wins over the 2x scale.
    assertEquals("Retina 4", ImageSetTypeEnum.LAUNCH_IMAGE.getScaleString(spec("subtype" to "retina4", "scale" to "2x")))
    assertEquals("3x", ImageSetTypeEnum.LAUNCH_IMAGE.getScaleString(spec("scale" to "3x")))
    assertEquals("1x", ImageSetTypeEnum.LAUNCH_IMAGE.getScaleString(spec()))
    // For IMAGE_SET the orientation is not part of the name, unlike for launch images.
    assertEquals("iPhone", ImageSetTypeEnum.IMAGE_SET.getDisplayName(spec("idiom" to "iphone", "orientation" to "portrait")))
  }

  @Test
  fun `app icon names show unassigned first, else size in points`() {
    // The unassigned flag overrides the size. Without it, a mac icon of 16x16 shows as 16pt, while
    // an iPhone icon shows its idiom and the full size.
    assertEquals("Unassigned", ImageSetTypeEnum.APP_ICON.getDisplayName(spec("idiom" to "mac", "size" to "16x16", "unassigned" to "true")))
    assertEquals("16pt", ImageSetTypeEnum.APP_ICON.getDisplayName(spec("idiom" to "mac", "size" to "16x16")))
    assertEquals("iPhone 20x30", ImageSetTypeEnum.APP_ICON.getDisplayName(spec("idiom" to "iphone", "size" to "20x30")))
  }
}
