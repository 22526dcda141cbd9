package co.gartelor.internal

import java.net.URLEncoder
import java.util.UUID

object TrackingUrlBuilder {

    fun buildUrl(url: String, clickId: UUID, params: TrackingParams?, accountId: String?): String {
        val reservedKeys = mutableSetOf("click_id", "account_id")
        if (params is Sub2Params) {
            reservedKeys.add("sub2")
            reservedKeys.addAll(ReservedParams.keys)
        }

        val hashIndex  = url.indexOf('#')

        // preserve anything after '#' (fragment) so we don't reorder query or lose fragment
        val fragment   = if (hashIndex >= 0) url.substring(hashIndex) else ""

        // trim fragment from working string
        val baseNoFrag = if (hashIndex >= 0) url.substring(0, hashIndex) else url

        val queryIndex = baseNoFrag.indexOf('?')

        // split base into path and query (query relative to trimmed baseNoFrag)
        val path  = if (queryIndex >= 0) baseNoFrag.substring(0, queryIndex) else baseNoFrag
        val query = if (queryIndex >= 0) baseNoFrag.substring(queryIndex + 1) else ""

        // filter out existing reserved params but preserve original order for others
        val existing = if (query.isNotEmpty()) {
            // A segment without '=' is matched on its whole text, so a bare "click_id" is dropped
            // too. Empty segments from "&&" are kept.
            query.split("&")
                .filter { it.substringBefore('=') !in reservedKeys }
        } else emptyList()

        val out = existing.toMutableList()

        // click_id is appended after the kept params
        out.add("click_id=$clickId")
        // URLEncoder turns spaces into '+' and a literal '+' into %2B, so only spaces become %20.
        accountId?.let { out.add("account_id=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}") }

        // sub2 and its extra params after account_id
        if (params is Sub2Params) {
            // sub2 value, with '+' encoded as %20
            val encodedSub2 =  URLEncoder.encode(params.sub2.value, "UTF-8").replace("+", "%20")
            out.add("sub2=$encodedSub2")
            // extra params (in list order)
            params.extraParams.forEach { (k, v) ->
                val vEnc = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
                out.add("$k=$vEnc")
            }
        }

        val newQuery = out.joinToString("&")
        return "$path?$newQuery$fragment"
    }
}
