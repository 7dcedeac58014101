/*
 * Joins ImageSpec and ImagePropertiesHolder into one type without adding members.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

public interface MatchableImageSpec extends ImageSpec, ImagePropertiesHolder {
}
