/*
 * Fetches config text through the HTTP service and decodes it as JSON, skipping unknown keys; a
 * JSON null yields a null config.
 */
package com.solroro.studio.services

import android.net.Uri
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

suspend fun downloadAndDecodeAppConfig(svc: HTTPSvc, url: Uri): AppConfigSvc.AppConfig? {
  val configText = svc.downloadEncodedFile(url)
  val json = Json { ignoreUnknownKeys = true }
  return json.decodeFromString(AppConfigSvc.AppConfig.serializer().nullable, configText)
}
