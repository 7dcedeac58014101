/*
 * Lets image variants be grouped under one base name for OCGroupedFileNaming. A file counts as
 * grouped when the images plugin reports it as an image. Its base name is the file name with
 * device, retina, dash-number and size suffixes stripped, extension kept. Image detection is
 * resolved reflectively on first use and then shared by all callers.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ExceptionUtil;
import com.jetbrains.cidr.lang.OCGroupedFileNaming;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class XcodeGroupedImageNaming implements OCGroupedFileNaming {
  private static final Logger LOG = Logger.getInstance(XcodeGroupedImageNaming.class);
  private static final Pattern NxM = Pattern.compile("\\d+x\\d+");
  private static final Pattern RETINA = Pattern.compile("@\\d+x");

  // Image type detection is looked up reflectively from the images plugin; falls back to "never an image" on failure
  private static final NotNullLazyValue<Predicate<VirtualFile>> isImage =
    NotNullLazyValue.createValue(()  -> {
      try {
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId("com.intellij.platform.images"));
        // If the images plugin is absent, requireNonNull throws. The outer catch then logs the
        // error and the always-false predicate is used from then on.
        ClassLoader classLoader = Objects.requireNonNull(plugin).getPluginClassLoader();

        Class<?> imageManagerClass = classLoader.loadClass("org.intellij.images.fileTypes.ImageFileTypeManager");
        Method getInstanceMethod = imageManagerClass.getMethod("getInstance");
        getInstanceMethod.setAccessible(true);

        Object instance = getInstanceMethod.invoke(null);
        Method isImageMethod = instance.getClass().getMethod("isImage", VirtualFile.class);
        isImageMethod.setAccessible(true);
        return new Predicate<VirtualFile>() {
          @Override
          public boolean test(VirtualFile file) {
            try {
              return (boolean)isImageMethod.invoke(instance, file);
            }
            catch (Exception e) {
              // A cancellation wrapped by the reflective call is found among the causes and
              // rethrown so it still propagates. Any other failure is logged and the file is
              // treated as not an image.
              ProcessCanceledException pce = ExceptionUtil.findCause(e, ProcessCanceledException.class);
              if (pce != null) throw pce;
              LOG.error(e);
              return false;
            }
          }
        };
      }
      catch (Exception e) {
        LOG.error(e);
      }
      return new Predicate<VirtualFile>() {
        @Override
        public boolean test(VirtualFile file) {
          return false;
        }
      };
    });

  @Override
  public boolean isGroupedFile(@NotNull VirtualFile file) {
    return isImageFile(file);
  }

  @NotNull
  @Override
  public String getBaseName(@NotNull String name) {
    return iconBaseName(name);
  }

  public static boolean isImageFile(@NotNull VirtualFile file) {
    return isImage.getValue().test(file);
  }

  public static String iconBaseName(@NotNull String name) {
    // A non-empty extension is re-appended with its dot. For a name without an extension nothing
    // is appended.
    String extension = FileUtilRt.getExtension(name);
    if (!StringUtil.isEmpty(extension)) {
      extension = "." + extension;
    }
    String basename = FileUtilRt.getNameWithoutExtension(name);
    basename = stripSuffix(basename, "~ipad");
    basename = stripSuffix(basename, "~iphone");
    basename = stripRetinaSuffix(basename);
    basename = stripDashSuffix(basename);
    basename = strip_NxM_suffix(basename);
    return basename + extension;
  }

  private static String stripSuffix(@NotNull String subject, @NotNull @NonNls String suffix) {
    // Removes a single trailing occurrence only. For example "a~ipad~ipad" becomes "a~ipad".
    return subject.endsWith(suffix) ? subject.substring(0, subject.length() - suffix.length()) : subject;
  }

  private static String stripDashSuffix(@NotNull String subject) {
    int pos = subject.lastIndexOf('-');
    // A dash at index 0, or as the last character, leaves the name unchanged. Otherwise everything
    // from the last dash is cut only when a digit follows it, so "Default-568h" becomes "Default".
    if (pos <= 0 || pos + 1 >= subject.length()) return subject;
    if (!Character.isDigit(subject.charAt(pos + 1))) return subject;
    return subject.substring(0, pos);
  }

  private static String strip_NxM_suffix(@NotNull String subject) {
    int pos = subject.lastIndexOf('_');
    // The whole text after the last underscore must match NxM. So "icon_29x29" becomes "icon",
    // while "icon_29x29b" is kept.
    if (pos <= 0) return subject;
    String suffix = subject.substring(pos + 1);
    if (!NxM.matcher(suffix).matches()) return subject;
    return subject.substring(0, pos);
  }

  private static String stripRetinaSuffix(@NotNull String subject) {
    int at = subject.lastIndexOf('@');
    // An '@' at index 0 is ignored. The text from the last '@' must be exactly "@" plus digits
    // plus "x", so "a@2x" is stripped and "a@2x_b" is not.
    if (at <= 0) return subject;
    String suffix = subject.substring(at);
    if (RETINA.matcher(suffix).matches()) return subject.substring(0, at);
    return subject;
  }
}
