/*
 * Base for Xcode templates: it sorts a template by the Apple platforms it supports and loads its
 * icon through Cocoa calls made over the Foundation bridge. The platform set comes from a template
 * plist, following its Ancestors when it has no Platforms list. The icon is a TemplateIcon file in
 * the base directory, else the subclass's default icon, else an empty 48-pixel icon, and it is
 * cached after the first call. Native images become PNG bytes and are scaled to ICON_SIZE.
 * Subclasses supply display text, the base file, option iteration for their consumer type, and
 * populate.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.ui.mac.foundation.ID;
import com.intellij.util.ImageLoader;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBImageIcon;
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;

import gnu.trove.THashSet;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.ui.mac.foundation.Foundation.*;
import static com.intellij.util.containers.ContainerUtil.addIfNotNull;
import static java.util.Collections.unmodifiableSet;

public abstract class XcodeTemplate<OPTIONS_CONSUMER> {
  /**
   * Width in pixels that loaded images are scaled to.
   */
  public static final int ICON_SIZE = 48;

  /**
   * Allowed width range for a native image representation: MIN_WIDTH inclusive, MAX_WIDTH
   * exclusive.
   */
  public static final int MIN_WIDTH = 96;
  public static final int MAX_WIDTH = 512;

  /**
   * One of three categories: Platforms (a non-empty set), Multiplatform (empty set) and Other
   * (null set), as chosen by getSupportedCategory.
   */
  public static class TemplatePlatform {

    /**
     * Platforms matches when the set holds the platform. Multiplatform matches only when the flag
     * is set, and Other never matches.
     */
    public boolean matches(@Nullable ApplePlatform platform, boolean tryMatchMultiplatformToAny) {
      if (this instanceof Platforms) {
        return ((Platforms)this).platforms.contains(platform);
      }
      else {
        return tryMatchMultiplatformToAny && this instanceof Multiplatform;
      }
    }

    /**
     * Two Platforms test only whether this set holds the other set's first item, e.g. {iOS, tvOS}
     * matches {tvOS}. Multiplatform and Other keep identity equality, so the shared singletons
     * match themselves.
     */
    public boolean matches(@Nullable TemplatePlatform platform, boolean tryMatchMultiplatformToAny) {
      if (this.equals(platform)) {
        return true;
      }
      if (this instanceof Platforms && platform instanceof Platforms) {
        return ((Platforms)this).platforms.contains(ContainerUtil.getFirstItem(((Platforms)platform).platforms));
      }
      else {
        return tryMatchMultiplatformToAny && this instanceof Multiplatform && platform instanceof Platforms;
      }
    }

    public static class Platforms extends TemplatePlatform {
      @NotNull
      public final Set<ApplePlatform> platforms;

      public Platforms(@NotNull Set<ApplePlatform> platforms) {
        this.platforms = platforms;
      }

      /**
       * Equal when the other object is exactly Platforms and holds an equal set, so matching and
       * hashing follow set contents.
       */
      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Platforms platforms1 = (Platforms)o;
        return platforms.equals(platforms1.platforms);
      }

      @Override
      public int hashCode() {
        return Objects.hash(platforms);
      }
    }

    public static class Multiplatform extends TemplatePlatform {
      public static final Multiplatform multiplatformInstance = new Multiplatform();
    }
    public static class Other extends TemplatePlatform {
      public static final Other otherInstance = new Other();
    }
  }

  @Nullable
  public abstract Set<ApplePlatform> getSupportedPlatforms();

  /**
   * A new Platforms wrapper is built on each call; the other two cases return shared instances.
   */
  public TemplatePlatform getSupportedCategory() {
    Set<ApplePlatform> supportedPlatforms = getSupportedPlatforms();
    if (supportedPlatforms == null) {
      return TemplatePlatform.Other.otherInstance;
    } else if (supportedPlatforms.isEmpty()) {
      return TemplatePlatform.Multiplatform.multiplatformInstance;
    } else {
      return new TemplatePlatform.Platforms(supportedPlatforms);
    }
  }

  /**
   * A Platforms list wins outright. Its IDs go through the SDK manager and unknown ones are
   * dropped, so a list of only unknown IDs gives an empty set, which means Multiplatform.
   * Otherwise each Ancestors name found in lookupMap is resolved recursively, and the first
   * non-empty result is returned. Null means neither key yielded anything.
   */
  @Nullable
  protected static Set<ApplePlatform> getSupportedPlatforms(@NonNls @NotNull Map<String, Object> plist,
                                                          @NotNull Map<String, Pair<File, Map<String, Object>>> lookupMap) {
    Object platforms = plist.get("Platforms");
    if (platforms instanceof List) {
      Set<ApplePlatform> result = new THashSet<>();
      AppleSdkManager manager = AppleSdkManager.getInstance();
      for (Object each : (List)platforms) {
        if (each instanceof String) {
          addIfNotNull(result, manager.findPlatformByID((String)each));
        }
      }
      return unmodifiableSet(result);
    }

    Object ancestors = plist.get("Ancestors");
    if (ancestors instanceof List) {
      for (Object each : (List)ancestors) {
        if (each instanceof String) {
          Pair<File, Map<String, Object>> ancestor = lookupMap.get((String)each);
          if (ancestor != null) {
            Set<ApplePlatform> result = getSupportedPlatforms(ancestor.second, lookupMap);
            if (result != null && !result.isEmpty()) {
              return unmodifiableSet(result);
            }
          }
        }
      }
    }

    return null;
  }

  @NotNull
  public abstract String getDisplayName();

  @NotNull
  public abstract String getDescription();

  @NotNull
  protected abstract File getBaseFile();

  @Nullable
  protected abstract Icon getDefaultIcon();

  private Icon myIcon;

  @Nullable
  public Icon getIcon() {
    if (myIcon == null) {
      @NonNls String[] imageTypes = {"png", "tiff", "icns"};

      for (String type : imageTypes) {
        boolean isPng = type.equalsIgnoreCase("png");
        File iconsFile = new File(getBaseFile(), "TemplateIcon" + (isPng ? "@2x." : ".") + type);

        // The first existing file ends the search even if it fails to load; the default icon is
        // then used.
        if (iconsFile.exists()) {
          myIcon = getImageFromFile(iconsFile, MIN_WIDTH, MAX_WIDTH);
          break;
        }
      }

      myIcon = myIcon == null ? getDefaultIcon() : myIcon;
    }

    // The empty icon is stored too, so later calls skip the file search.
    myIcon = myIcon == null ? EmptyIcon.create(ICON_SIZE) : myIcon;
    return myIcon;
  }

  /**
   * Walks the image's representations. Each is drawn to a CGImage and wrapped in an autoreleased
   * NSBitmapImageRep, and the first one whose pixel width lies in [minSize, maxSize) is encoded as
   * PNG bytes.
   */
  private static byte @Nullable [] getNativeImageData(ID image, int minSize, int maxSize) {
    NSArray representations = new NSArray(invoke(image, "representations"));
    for (int i = 0; i < representations.count(); i++) {
      ID rep = representations.at(i);
      ID cgImageRef = invoke(rep, "CGImageForProposedRect:context:hints:", ID.NIL, ID.NIL, ID.NIL);

      rep = autorelease(invoke(invoke("NSBitmapImageRep", "alloc"), "initWithCGImage:", cgImageRef));
      int pixelsWide = invoke(rep, "pixelsWide").intValue();

      if (pixelsWide >= minSize && pixelsWide < maxSize) {
        // AppKit's file-type value for PNG encoding.
        int NSPNGRepresentation = 4;
        ID data = safeInvoke(rep, "representationUsingType:properties:", NSPNGRepresentation, ID.NIL);
        // If PNG encoding fails, null is returned without trying later representations.
        if (data.equals(ID.NIL)) {
          return null;
        }

        int len = invoke(data, "length").intValue();
        byte[] buf = new byte[len];
        invoke(data, "getBytes:length:", buf, len);
        return buf;
      }
    }
    return null;
  }

  @Nullable
  private static Icon nativeImageToOurImage(int minWidth, int maxWidth, ID image) {
    // NIL arrives when the file could not be read or no icon exists.
    if (image.equals(ID.NIL)) {
      return null;
    }

    byte[] data = getNativeImageData(image, minWidth, maxWidth);
    if (data == null) {
      return null;
    }

    Image png = ImageLoader.loadFromStream(new ByteArrayInputStream(data));
    // Scales to ICON_SIZE wide, e.g. a 96-pixel PNG gets 48/96 = 0.5.
    double scale = (double)ICON_SIZE / png.getWidth(null);

    return new JBImageIcon(ImageLoader.scaleImage(png, scale));
  }

  @Nullable
  protected static Icon getImageFromFile(@NotNull File file, int minWidth, int maxWidth) {
    ID imageClass = invoke("NSImage", "alloc");
    // The NSImage is autoreleased, so it is freed by the surrounding autorelease pool rather than
    // here.
    ID image = autorelease(invoke(imageClass, "initWithContentsOfFile:", nsString(file.getPath())));

    return nativeImageToOurImage(minWidth, maxWidth, image);
  }

  @Nullable
  protected static Icon getIconForFileType(@NotNull File file, int minWidth, int maxWidth) {
    ID workspace = invoke("NSWorkspace", "sharedWorkspace");
    // Only the extension of the name is used to look up the icon.
    ID image = invoke(workspace, "iconForFileType:", nsString(FileUtilRt.getExtension(file.getName())));

    return nativeImageToOurImage(minWidth, maxWidth, image);
  }

  /**
   * Receives the chosen property values and the target project, and may fail with IOException.
   */
  @Nullable
  public abstract String populate(@NotNull Map<String, Object> props, @NotNull Project project) throws IOException;

  public abstract void iterateOptions(@NotNull OPTIONS_CONSUMER consumer);

  @Override
  public String toString() {
    return getDisplayName();
  }
}
