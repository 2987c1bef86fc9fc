package com.bradelor.ordo.ui.settings

import org.json.JSONArray
import org.json.JSONObject

/** One block of a legal document: `type` "h" (heading, [level]), "table" ([head] / [rows]) or a paragraph. */
data class LegalBlock(
    val type: String,
    val level: Int,
    val text: String,
    val head: List<String>,
    val rows: List<List<String>>,
)

/** One document of assets/legal.json. */
data class LegalDoc(val key: String, val title: String, val blocks: List<LegalBlock>)

/** Reader for assets/legal.json: `{privacy, terms, notices}`, each `{key, title, blocks:[…]}`. */
object LegalPack {
    /** The documents in the order privacy, terms, notices; a missing one is skipped. */
    fun parse(text: String): List<LegalDoc> {
        val root = JSONObject(text)
        return listOf("privacy", "terms", "notices").mapNotNull { name ->
            val doc = root.optJSONObject(name) ?: return@mapNotNull null
            val blocks = doc.optJSONArray("blocks") ?: JSONArray()
            LegalDoc(
                key = doc.optString("key", name),
                title = doc.optString("title", name),
                blocks = (0 until blocks.length()).map { i -> blockOf(blocks.getJSONObject(i)) },
            )
        }
    }

    private fun blockOf(o: JSONObject): LegalBlock {
        val rows = o.optJSONArray("rows") ?: JSONArray()
        return LegalBlock(
            type = o.optString("type", "p"),
            level = o.optInt("level", 0),
            text = o.optString("text", ""),
            head = strings(o.optJSONArray("head")),
            rows = (0 until rows.length()).map { strings(rows.optJSONArray(it)) },
        )
    }

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it, "") }
}
