/*
 * Holds one documentation JSON hit with its nullable entity kind and language.
 */
package com.jetbrains.cidr.documentation.search

import com.google.gson.JsonObject

data class SearchResult(val json: JsonObject, val languageEntityType: LanguageEntityType?, val language: SourceLanguage)
