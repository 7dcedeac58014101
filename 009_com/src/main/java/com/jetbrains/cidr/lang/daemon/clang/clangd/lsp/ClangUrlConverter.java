package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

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

  public boolean isAcceptable(@NotNull String url) {
    // Only the file scheme is accepted.
    if (!url.startsWith("file://")) {
      return false;
    }
    return true;
  }

  /**
   * Universal converter to pure file path.<br/>
   * Expects URI/URL ('file://...' in any form) or decoded URL/path.
   */
  @NotNull
  public String fromUri(@NotNull String uri) {
    // Input without "://" is taken as an already decoded path and returned unchanged.
    int index = uri.indexOf("://");
    if (index < 0) {
      ClangUtils.infoClangd(LOG, "fromUri: Passed url/path '" + uri + "' is already decoded");
      return uri;
    }

    String fixedUrl = fixFileSchemeUrl(uri);
    String path;
    try {
      URI javaUri = URI.create(fixedUrl);
      path = javaUri.getPath();
    }
    catch (IllegalArgumentException ex) {
      // A string that URI cannot parse is taken as an unencoded URL, and its part after the scheme is the path.
      ClangUtils.warnClangd(LOG, "Failed to decode " + uri);
      path = fixedUrl.substring(index + "://".length());
    }
    if (SystemInfo.isWindows) {
      // On Windows the slash before a drive letter is dropped: "/C:/x" becomes "C:/x".
      if (path.startsWith("/")
          && path.length() > 2 && Character.isLetter(path.charAt(1))
          && path.charAt(2) == ':') {
        path = path.substring(1);
      }
    }
    ClangUtils.infoClangd(LOG, "fromUri: Passed url/path '" + uri + "' decoded to '" + path + "'");
    return path;
  }

  /**
   * Universal converter to LSP Uri.<br/>
   * Expects URL ('file://...') or file path.
   */
  @NotNull
  public String toUri(@NotNull String urlOrPath) {
    int index = urlOrPath.indexOf("://");
    if (index >= 0) {
      // Any "://" input is required to use the file scheme, as asserted in urlToUri.
      return urlToUri(urlOrPath);
    }
    else {
      return pathToUri(urlOrPath);
    }
  }

  /**
   * Universal converter to IJ url from LSP uri ('file://...') (for other schemes just decode path and use VirtualFileManager.constructUrl)
   */
  @NotNull
  public String fromUriToUrl(@NotNull String uri) {
    return VirtualFileManager.constructUrl("file", fromUri(uri));
  }

  @NotNull
  private static String pathToUri(@NotNull String path) {
    assert !path.contains("://");
    try {
      URI uri = VfsUtil.toUri(new File(path));
      ClangUtils.infoClangd(LOG, "toUri: Passed path '" + path + "' encoded to '" + uri.toString() + "'");
      return uri.toString();
    }
    catch (IllegalArgumentException ex) {
      // On failure the plain path is returned in place of a URI.
      LOG.error(ex);
      return path;
    }
  }

  @NotNull
  private static String urlToUri(@NotNull String url) {
    assert url.startsWith("file://") : "urlToUri: url '" + url + "' must have file:// protocol";
    final String withFixedScheme = fixFileSchemeUrl(url);
    // Only spaces are encoded here; all other characters pass through unchanged.
    return fixSpacesInUrl(withFixedScheme);
  }

  /**
   * Makes sure the URL has a '/' right after the scheme separator.
   */
  @NotNull
  private static String fixFileSchemeUrl(@NotNull String url) {
    final int index = url.indexOf("://");
    assert index >= 0 : "Why not url?";

    String fixedUrl = url;
    final int afterSchemeIndex = index + "://".length();
    if (afterSchemeIndex == url.length()) {
      // "file://" has '/' in the end for empty path
      fixedUrl = url + '/';
    }
    else if (url.charAt(afterSchemeIndex) != '/') {
      // We need to have URL in 'file:///...' format (3 slashes in between)
      final StringBuilder sb = new StringBuilder(url.substring(0, afterSchemeIndex));
      sb.append('/');
      sb.append(url.substring(afterSchemeIndex));
      fixedUrl = sb.toString();
    }

    final String result = fixedUrl;
    // The message is built lazily, and null means nothing was changed.
    ClangUtils.infoClangd(LOG, () -> {
      if (!result.contentEquals(url)) {
        return "toUri: Passed url '" + url + "' fixed into '" + result + "'";
      }
      return null;
    });

    return result;
  }

  /**
   * Encodes spaces in the URL as '%20'.
   */
  @NotNull
  private static String fixSpacesInUrl(@NotNull String url) {
    if (url.contains(" ")) {
      return url.replaceAll(" ", "%20");
    }
    else {
      return url;
    }
  }
}
