package com.jetbrains.cidr.execution.debugger

import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

/** The listing of the Qt debugger scripts (the Qt type renderers) of the version the download dialog names. */
private const val QT_RENDERERS_CONTENTS =
  "https://api.github.com/repos/qt-creator/qt-creator/contents/share/qtcreator/debugger?ref=v15.0.1"

/**
 * Downloads the Qt renderers into [dir], sub-folders included: [contentsUrl] answers a JSON listing whose entries name
 * a file (`type` "file", fetched from `download_url`) or a folder (`type` "dir", listed again at `url`).
 */
fun downloadQtRenderers(dir: Path, contentsUrl: String = QT_RENDERERS_CONTENTS) {
  val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
  downloadListed(client, URI(contentsUrl), dir)
}

private fun downloadListed(client: HttpClient, listing: URI, dir: Path) {
  Files.createDirectories(dir)
  for (element in JsonParser.parseString(get(client, listing, HttpResponse.BodyHandlers.ofString())).asJsonArray) {
    val entry = element.asJsonObject
    val target = dir.resolve(entry["name"].asString)
    when (entry["type"].asString) {
      "dir" -> downloadListed(client, URI(entry["url"].asString), target)
      "file" -> get(client, URI(entry["download_url"].asString), HttpResponse.BodyHandlers.ofFile(target))
    }
  }
}

private fun <T> get(client: HttpClient, uri: URI, handler: HttpResponse.BodyHandler<T>): T {
  val response = client.send(HttpRequest.newBuilder(uri).build(), handler)
  if (response.statusCode() != 200) throw IOException("$uri: HTTP ${response.statusCode()}")
  return response.body()
}
