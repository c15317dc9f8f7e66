/*
 * Collects search parameters through a Builder that shortens and URL-escapes free-text terms as
 * they are set. At build time the Builder checks the values. Exactly one of latLng or address
 * survives, within is optional, and the language and region codes are required.
 */
package com.talmeza.android.network

import com.google.android.gms.maps.model.LatLngBounds
import com.google.common.net.UrlEscapers
import com.talmeza.android.data.RwLog
import java.util.Locale

data class SearchData(val latLng: String?, val address: String?,
                      val within: String?, val languageCode: String,
                      val regionCode: String)
{
    data class Builder(private var latLng: String? = null,
                       private var address: String? = null,
                       private var within: String? = null,
                       private var languageCode: String? = null,
                       private var regionCode: String? = null)
    {
        /**
         * Shortening runs before escaping, so a stored term can exceed 63 characters. For example,
         * 63 characters with one '&' become 65 after '&' turns into '%26'.
         */
        fun latLng(value: String) = apply { latLng = encodeTerm(shortenTerm(value)) }
        fun address(value: String) = apply { address = encodeTerm(shortenTerm(value)) }
        fun within(bounds: LatLngBounds) = apply { within = formatBounds(bounds) }
        fun languageCode(value: String) = apply { languageCode = value }
        fun regionCode(value: String) = apply { regionCode = value }

        fun build(): SearchData {

            val useLatLng : String?
            val useAddr : String?

            // latLng and address are exclusive; when both are set, neither is passed on
            if (address == null) {
                useAddr = null
                // If neither value was set, this throws NullPointerException.
                useLatLng = latLng!!
            }
            else if (latLng == null) {
                useLatLng = null
                useAddr = address!!
            }
            else {
                useAddr = null
                useLatLng = null
            }

            val useWithin = within

            // A missing code throws NullPointerException here.
            val useLanguage = languageCode!!
            val useRegion = regionCode!!

            return SearchData(useLatLng, useAddr, useWithin, useLanguage, useRegion)
        }
    }

    companion object {
        private const val MAX_SEARCH_TERM_LENGTH = 63
        /**
         * With Locale.US the decimal separator is a period. Southwest (1.5, 2) and northeast (3,
         * 4.25) print as 1.500000,2.000000|3.000000,4.250000.
         */
        private const val BOUNDS_FORMAT_STRING = "%1\$f,%2\$f|%3\$f,%4\$f"

        private fun formatBounds(bounds: LatLngBounds) : String {
            return String.format(Locale.US, BOUNDS_FORMAT_STRING,
                bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude)
        }

        fun encodeTerm(term: String) : String {
            return try {
                val escapeTerm = term.trim()
                val result = UrlEscapers.urlFragmentEscaper().escape(escapeTerm)
                // These characters are replaced after escaping so that they cannot split the query
                // string. '=' becomes lowercase %3d.
                result.replace("&","%26")
                    .replace("@", "%40")
                    .replace("?", "%3F")
                    .replace("=", "%3d")
            } catch (e: IllegalArgumentException) {
                RwLog.log("EncodeQuery", "Invalid char not handled $term", 1)
                // The fallback strips every run of non-word characters, so "a b&c" becomes "abc".
                Regex("\\W+").replace(term, "")
            }
        }

        private fun shortenTerm(term: String) : String {
            return if (term.length > MAX_SEARCH_TERM_LENGTH) {
                term.substring(0, MAX_SEARCH_TERM_LENGTH)
            }
            else {
                term
            }
        }
    }
}
