/*
 * String constants for image properties: the top-level names are property keys, and the nested
 * interfaces hold the values used for idiom, subtype, extent and screen width.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import org.jetbrains.annotations.NonNls;

public interface ImageProperty {

  @NonNls
  String SUBTYPE = "subtype";
  @NonNls
  String SCALE = "scale";
  @NonNls
  String IDIOM = "idiom";
  @NonNls
  String MIN_VERSION = "minimum-system-version";
  @NonNls
  String ORIENTATION = "orientation";
  @NonNls
  String SIZE = "size";
  @NonNls
  String EXTENT = "extent";
  @NonNls
  String FILENAME = "filename";
  @NonNls
  String UNASSIGNED = "unassigned";

  @NonNls
  String SCREEN_WIDTH = "screen-width";

  /**
   * Values paired with the IDIOM key.
   */
  interface Idioms {
    @NonNls
    String UNIVERSAL = "universal";
    @NonNls
    String IPHONE = "iphone";
    @NonNls
    String IPAD = "ipad";
    @NonNls
    String MAC = "mac";
    @NonNls
    String WATCH = "watch";
    @NonNls
    String TV = "tv";
    @NonNls
    String CAR = "car";
  }

  /**
   * Values paired with the SUBTYPE key.
   */
  interface Subtypes {
    @NonNls
    String R4 = "retina4";
    @NonNls
    String R4_7 = "667h";
    @NonNls
    String R5_5 = "736h";
    @NonNls
    String X2_38MM = "38mm";
    @NonNls
    String X2_42MM = "42mm";
  }

  /**
   * Values paired with the EXTENT key.
   */
  interface Extents {
    @NonNls
    String STATUS_BAR = "to-status-bar";
  }

  /**
   * Values paired with the SCREEN_WIDTH key, stored as text that includes the comparison sign.
   */
  interface ScreenWidth {
    @NonNls
    String LESS_OR_EQ_145 = "<=145";
    @NonNls
    String MORE_145 = ">145";
  }
}
