/*
 * Converts between the file URIs exchanged with clangd and local paths or file URLs. fromUri and
 * toUri decide by whether the string contains "://": such strings are normalised by
 * fixFileSchemeUrl so that a slash follows the scheme, and plain paths are encoded through the
 * file system. The class also holds WSL settings: a distribution id, whose non-empty value
 * switches WSL mode on, and a mount root that toWslPath puts in front of drive paths.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;

import java.io.File;
import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class ClangUrlConverter {
  private static final Logger LOG = Logger.getInstance(ClangUrlConverter.class.getName());

  public boolean isAcceptable(@NotNull final String url) {
    if (!url.startsWith("file://")) {
      return false;
    }
    return true;
  }

  @NotNull
  public String fromUri(@NotNull final String uri) {
    // A string with no "://" is taken as a path that is already decoded and is returned unchanged.
    final int index = uri.indexOf("://");
    if (index < 0) {
      ClangUtils.infoClangd(LOG, "fromUri: Passed url/path '" + uri + "' is already decoded");
      return uri;
    }
    final String fixedUrl = fixFileSchemeUrl(uri);
    @NotNull String path;
    try {
      final URI JavaUri = URI.create(fixedUrl);
      path = JavaUri.getPath();
    } catch (IllegalArgumentException ex) {
      // A string that URI cannot parse is taken as an unencoded URL, and its part after the scheme is the path.
      ClangUtils.warnClangd(LOG, "Failed to decode " + uri);
      path = fixedUrl.substring(index + "://".length());
    }
    // On Windows, drop the leading slash in front of a drive letter ("/C:/..." -> "C:/...")
    if (SystemInfo.isWindows
        && path.startsWith("/")
        && path.length() > 2
        && Character.isLetter(path.charAt(1))
        && path.charAt(2) == ':') {
      path = path.substring(1);
    }
    ClangUtils.infoClangd(LOG, "fromUri: Passed url/path '" + uri + "' decoded to '" + path + "'");
    return path;
  }

  @NotNull
  public String toUri(@NotNull final String urlOrPath) {
    final int index = urlOrPath.indexOf("://");
    if (index >= 0) {
      return urlToUri(urlOrPath);
    } else {
      return pathToUri(urlOrPath);
    }
  }

  @NotNull
  public String fromUriToUrl(@NotNull final String uri) {
    return VirtualFileManager.constructUrl("file", fromUri(uri));
  }

  @NotNull
  private static String pathToUri(@NotNull final String path) {
    assert !path.contains("://");
    try {
      final URI uri = VfsUtil.toUri(new File(path));
      ClangUtils.infoClangd(LOG, "toUri: Passed path '" + path + "' encoded to '" + uri.toString() + "'");
      return uri.toString();
    } catch (IllegalArgumentException ex) {
      // A path that cannot be converted is logged as an error and returned raw instead of
      // throwing.
      LOG.error(ex);
      return path;
    }
  }

  @NotNull
  private static String urlToUri(@NotNull final String url) {
    assert url.startsWith("file://") : "urlToUri: url '" + url + "' must have file:// protocol";
    return fixFileSchemeUrl(url);
  }

  @NotNull
  private static String fixFileSchemeUrl(@NotNull final String url) {
    final int index = url.indexOf("://");
    assert index >= 0 : "Why not url?";

    String fixedUrl = url;
    final int afterSchemeIndex = index + "://".length();
    if (afterSchemeIndex == url.length()) { //no path at all
      fixedUrl = url + "/";
    } else if (url.charAt(afterSchemeIndex) != '/') {
      //insert slash
      final StringBuilder sb = new StringBuilder(url.substring(0, afterSchemeIndex));
      sb.append("/");
      sb.append(url.substring(afterSchemeIndex));
      fixedUrl = sb.toString();
    }
    final String result = fixedUrl;
    // The supplier builds a message only when a slash was inserted; otherwise it returns null.
    ClangUtils.infoClangd(LOG, () -> {
      if (!result.contentEquals(url)) {
        return "toUri: Passed url '" + url + "' fixed into '" + result + "'";
      }
      return null;
    });
    return result;
  }

  /**
   * An empty id means no WSL distribution, so setWslMsId("") turns WSL mode off again.
   */
  private String myWslMsId = "";
  private String myWslMntRoot = "";

  public void setWslMsId(@NotNull String wslMsId) {
    myWslMsId = wslMsId;
  }

  public void setWslMntRoot(@NotNull String wslMntRoot) {
    myWslMntRoot = wslMntRoot;
  }

  /**
   * True once a WSL distribution is set.
   */
  public boolean isWslMode() {
    return !myWslMsId.isEmpty();
  }

  /** The path inside the distribution of a path on a Windows drive, e.g. C:\\src\\a.cpp as /mnt/c/src/a.cpp. */
  @NotNull
  public String toWslPath(@NotNull String path) {
    // Strings shorter than two characters, or with no colon as the second character, come back
    // unchanged. For example, with mount root "/mnt/", "D:\x\y.h" becomes "/mnt/d/x/y.h". The root
    // is prepended as given, so that result needs a trailing slash on the root.
    if (path.length() < 2 || path.charAt(1) != ':') return path;
    return myWslMntRoot + Character.toLowerCase(path.charAt(0)) + path.substring(2).replace('\\', '/');
  }

  @Nullable
  public String fromWslPath(@NotNull final String path) {
    // Returns its argument unchanged, so fixWslPathWhenRequired here never falls back to the
    // notNullize default.
    return path;
  }

  @NotNull
  public String fixWslPathWhenRequired(@NotNull final String path) {
    return isWslMode() ? StringUtil.notNullize(fromWslPath(path), path) : path;
  }
}
