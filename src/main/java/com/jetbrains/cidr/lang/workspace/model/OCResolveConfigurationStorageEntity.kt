/*
 * Declares the stored workspace entity for one resolve configuration: its id and name, default and
 * per-language settings, enabled languages, source files with their data, and search roots, all
 * owned by a parent client entity.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.EqualsBy
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.annotations.IndexVfu
import com.intellij.platform.workspace.storage.annotations.Parent
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.cidr.lang.OCLanguageId
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators

interface OCResolveConfigurationStorageEntity: WorkspaceEntity {
  @EqualsBy
  val configurationId: String
  val configName: String
  val variant: OCVariantValue?
  val fileSeparators: CidrFileSeparators
  val defaultSettings: OCSettingsRefValue
  val languageSettings: List<OCLanguageSettingsValue>
  val enabledLanguages: List<OCLanguageId>
  @IndexVfu
  val sourceUrls: List<VirtualFileUrl>
  val sourceData: List<OCSourceDataValue>
  @IndexVfu
  val userHeaderSearchRoots: List<VirtualFileUrl>
  @IndexVfu
  val headerSearchRoots: List<VirtualFileUrl>
  @IndexVfu
  val moduleSearchPaths: List<VirtualFileUrl>

  @Parent
  val client: OCWorkspaceClientEntity
}
