/*
 * Holds the fixed table of resource completion providers for Xcode classes, each keyed by a
 * receiver class name and a selector. File providers limit completion to certain extensions, taken
 * either from a static list or from another argument, and font providers draw on SDK fonts.
 * Composite entries group several file providers under one selector, so an image name can match an
 * asset-catalog directory, a file written with its extension, or a file written without it.
 * getProviders hands the table out as an immutable list.
 */
package com.jetbrains.cidr.lang.completion;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.resolve.references.CompositeResourceCompletionProvider;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProvider;
import com.jetbrains.cidr.lang.resolve.references.OCResourceCompletionProviders;

import java.util.List;

public class OCXcodeResourceCompletionProviders implements OCResourceCompletionProviders {
  /**
   * Extensions accepted for UIImage file resources; used only by the variant that sets the
   * extension-in-literal flag, while the variant without that flag accepts png only.
   */
  public static final @NlsSafe String[] EXTENSIONS_UIImage = {
    "tiff", "tif",                                // TIFF
    "jpg", "jpeg",                                // JPEG
    "gif",                                        // GIF
    "png",                                        // PNG
    "bmp", "bmpf",                                // Windows Bitmap
    "ico",                                        // Windows Icon
    "cur",                                        // Windows Cursor
    "xbm",                                        // X Window System bitmap
  };

  /**
   * Extensions accepted for NSImage file resources, shared by the NSImage and NSBundle image
   * providers for both the with-extension and the without-extension variants.
   */
  public static final @NlsSafe String[] EXTENSIONS_NSImage = {
    "pdf",                                        // Portable Document Format
    "pict", "pic",                                // PICT
    "ps",                                         // PostScript
    "epsi", "epsf", "epi", "eps",                 // EPS
    "xbm",                                        // X Window System bitmap
    "hdr",                                        // High Dynamic Range image
    "exr",                                        // ILM EXR
    "cr2",                                        // Canon RAW
    "dcr",                                        // Kodak RAW
    "dng",                                        // Digital Negative
    "srf",                                        // Sony RAW
    "nef",                                        // Nikon RAW
    "crw",                                        // Canon RAW Format V1
    "raf",                                        // Fujifilm RAW
    "orf",                                        // Olympus Raw Format
    "mrw",                                        // Minolta RAW
    "icns",                                       // ICNS
    "jp2",                                        // JPEG-2000
    "qtif", "qti",                                // QuickTime Image Format
    "qtif",                                       // QuickTime Image Format
    "tga",                                        // Targa
    "rgb",                                        // SGI
    "sgi",                                        // SGI
    "psd", "mac", "pnt", "pntg",                  // Photoshop, MacPaint
    "fpix", "fpx",                                // FlashPix
    "png",                                        // PNG
    "gif",                                        // GIF
    "jpg", "jpeg",                                // JPEG
    "cur",                                        // Windows Cursor
    "ico",                                        // Windows Icon
    "bmp",                                        // Windows Bitmap
    "tiff", "fax", "tif",                         // TIFF
    "bmpf"                                        // Windows Bitmap
  };

  /**
   * Sound file extensions for NSSound soundNamed:, passed with the extension-in-literal flag
   * false.
   */
  public static final @NlsSafe String[] EXTENSIONS_NSSound = {
    "aac",
    "ac3",
    "aifc",
    "aiff",
    "caf",
    "mp3",
    "mp4",
    "m4a",
    "snd",
    "au",
    "sd2",
    "wav",
  };

  /**
   * Entries built with an integer use the argument at that index (here index 1, the second
   * argument) as the extension when it is a string literal. Entries built with one boolean and
   * strings use the four-argument constructor, where the boolean is the extension-in-literal flag
   * and the strings are the fixed extensions. Within each composite, the first entry passes two
   * booleans and so calls the five-argument constructor with the directory flag true for imageset
   * folders. The second passes true for the extension-in-literal flag, and the third passes false.
   */
  private static final OCResourceCompletionProvider[] PROVIDERS = new OCResourceCompletionProvider[] {
    new OCFileResourceCompletionProvider("NSBundle", "pathForResource:", 1),
    new OCFileResourceCompletionProvider("NSBundle", "URLForResource:", 1),
    new OCFileResourceCompletionProvider("UIViewController", "initWithNibName:", false, "xib"),
    new OCFileResourceCompletionProvider("NSViewController", "initWithNibName:", false, "xib"),
    new OCFileResourceCompletionProvider("NSBundle", "loadNibNamed:", false, "xib"),
    new OCFileResourceCompletionProvider("NSBundle", "loadNibFile:", false, "xib"),
    new OCFileResourceCompletionProvider("UIStoryboard", "storyboardWithName:", false, "storyboard"),

    new OCFileResourceCompletionProvider("NSSound", "soundNamed:", false, EXTENSIONS_NSSound),

    new OCFontResourceCompletionProvider("UIFont", "fontWithName:", false),
    new OCFontResourceCompletionProvider("UIFont", "fontNamesForFamilyName:", true),
    new OCFontResourceCompletionProvider("UIFontDescriptor", "fontDescriptorWithName:", false),
    new OCFontResourceCompletionProvider("NSFont", "fontWithName:", false),
    new OCFontResourceCompletionProvider("NSFontDescriptor", "fontDescriptorWithName:", false),

    new CompositeResourceCompletionProvider(
      new OCFileResourceCompletionProvider("UIImage", "imageNamed:", true, false, "imageset"),
      new OCFileResourceCompletionProvider("UIImage", "imageNamed:", true, EXTENSIONS_UIImage),
      new OCFileResourceCompletionProvider("UIImage", "imageNamed:", false, "png")
    ),
    new CompositeResourceCompletionProvider(
      new OCFileResourceCompletionProvider("NSImage", "imageNamed:", true, false, "imageset"),
      new OCFileResourceCompletionProvider("NSImage", "imageNamed:", true, EXTENSIONS_NSImage),
      new OCFileResourceCompletionProvider("NSImage", "imageNamed:", false, EXTENSIONS_NSImage)
    ),
    new CompositeResourceCompletionProvider(
      new OCFileResourceCompletionProvider("NSBundle", "imageForResource:", true, false, "imageset"),
      new OCFileResourceCompletionProvider("NSBundle", "imageForResource:", true, EXTENSIONS_NSImage),
      new OCFileResourceCompletionProvider("NSBundle", "imageForResource:", false, EXTENSIONS_NSImage)
    ),
    new CompositeResourceCompletionProvider(
      new OCFileResourceCompletionProvider("NSBundle", "pathForImageResource:", true, false, "imageset"),
      new OCFileResourceCompletionProvider("NSBundle", "pathForImageResource:", true, EXTENSIONS_NSImage),
      new OCFileResourceCompletionProvider("NSBundle", "pathForImageResource:", false, EXTENSIONS_NSImage)
    ),
    new CompositeResourceCompletionProvider(
      new OCFileResourceCompletionProvider("NSBundle", "urlForImageResource:", true, false, "imageset"),
      new OCFileResourceCompletionProvider("NSBundle", "urlForImageResource:", true, EXTENSIONS_NSImage),
      new OCFileResourceCompletionProvider("NSBundle", "urlForImageResource:", false, EXTENSIONS_NSImage)
    )
  };

  /**
   * Wraps the same static array on every call; callers get a list they cannot modify.
   */
  @Override
  public List<OCResourceCompletionProvider> getProviders() {
    return ContainerUtil.immutableList(PROVIDERS);
  }
}
