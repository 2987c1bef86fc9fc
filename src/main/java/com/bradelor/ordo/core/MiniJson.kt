package com.bradelor.ordo.core

/**
 * 纯 JVM 微型 JSON 解析器 + 一组无依赖取值助手。
 *
 * 只提供解析与安全类型化取值：parse、asObject、asList、textOf、intOf、doubleOf；
 * 类型不符时取值助手返回 null、不抛异常。
 * 数字统一解析为 Long（整）或 Double（有小数/指数）。
 */
object MiniJson {

    /** 解析一个完整 JSON 文档为 Map/List/String/Number/Boolean/null。解析失败抛 IllegalArgumentException。 */
    fun parse(text: String): Any? = Parser(text).parseDocument()

    // ---- 安全类型化取值（类型不符回 null）----

    fun asObject(value: Any?): Map<String, Any?>? =
        @Suppress("UNCHECKED_CAST")
        (value as? Map<String, Any?>)

    /**
     * Returns the same list reference when the value is a List; any other value, including a Map,
     * yields null.
     */
    fun asList(value: Any?): List<Any?>? =
        @Suppress("UNCHECKED_CAST")
        (value as? List<Any?>)

    /**
     * Only an actual String passes; numbers and booleans are not turned into text, so 5 gives
     * null.
     */
    fun textOf(value: Any?): String? = value as? String

    /**
     * A Long outside Int range keeps only its low 32 bits, while a Double is clamped to
     * Int.MIN_VALUE..Int.MAX_VALUE.
     */
    fun intOf(value: Any?): Int? = when (value) {
        is Number -> value.toInt() // 小数截断取整
        else -> null
    }

    /**
     * Long values widen to Double, so 12 becomes 12.0; non-numbers such as the string "12" give
     * null.
     */
    fun doubleOf(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        else -> null
    }

    /** 微型递归下降 JSON 解析器：对象/数组/字符串/数字/布尔/空。 */
    private class Parser(private val s: String) {
        /**
         * Cursor into s; each reader starts on its opening character and leaves i just past what
         * it consumed.
         */
        private var i = 0

        /**
         * Whitespace may surround the single value, but anything left after it fails, so "1 2"
         * throws while " 1 " gives 1L; empty input fails in readValue with "unexpected end of
         * input".
         */
        fun parseDocument(): Any? {
            skipWs()
            val value = readValue()
            skipWs()
            require(i == s.length) { "MiniJson: unexpected trailing content" }
            return value
        }

        private fun skipWs() {
            // Any character at or below space counts as whitespace, so control characters are
            // skipped too.
            while (i < s.length && s[i] <= ' ') i++
        }

        private fun readValue(): Any? {
            skipWs()
            require(i < s.length) { "MiniJson: unexpected end of input" }
            // The first character picks the reader; anything unrecognised goes to readNumber,
            // which fails with "number expected" when it consumes nothing.
            return when (s[i]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> readString()
                't' -> { expect("true"); true }
                'f' -> { expect("false"); false }
                'n' -> { expect("null"); null }
                else -> readNumber()
            }
        }

        private fun readObject(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            i++ // {
            skipWs()
            // Only an immediately closed object is accepted as empty; a trailing comma as in
            // {"a":1,} reaches readString and fails.
            if (i < s.length && s[i] == '}') { i++; return out }
            while (true) {
                skipWs()
                // Keys must be quoted strings; a repeated key overwrites the earlier value but
                // keeps its first insertion position in the LinkedHashMap.
                val key = readString()
                skipWs()
                require(i < s.length && s[i] == ':') { "MiniJson: ':' expected" }
                i++
                out[key] = readValue()
                skipWs()
                require(i < s.length) { "MiniJson: unterminated object" }
                // The separator is consumed before it is checked, so after a comma the loop starts
                // directly on the next member.
                val ch = s[i]; i++
                if (ch == '}') return out
                require(ch == ',') { "MiniJson: ',' or '}' expected" }
            }
        }

        private fun readArray(): List<Any?> {
            val out = ArrayList<Any?>()
            i++ // [
            skipWs()
            // As with objects, [1,] fails: the value after the comma starts at ']' and readNumber
            // finds no characters.
            if (i < s.length && s[i] == ']') { i++; return out }
            while (true) {
                out.add(readValue())
                skipWs()
                require(i < s.length) { "MiniJson: unterminated array" }
                val ch = s[i]; i++
                if (ch == ']') return out
                require(ch == ',') { "MiniJson: ',' or ']' expected" }
            }
        }

        private fun readString(): String {
            require(i < s.length && s[i] == '"') { "MiniJson: string expected" }
            i++
            val sb = StringBuilder()
            while (true) {
                require(i < s.length) { "MiniJson: unterminated string" }
                when (val c = s[i]) {
                    '"' -> { i++; return sb.toString() }
                    '\\' -> {
                        i++
                        require(i < s.length) { "MiniJson: unterminated string" }
                        when (s[i]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                // i sits on 'u', so the four hex digits need positions i+1 through
                                // i+4 to exist.
                                require(i + 4 < s.length) { "MiniJson: bad \\u escape" }
                                val hex = s.substring(i + 1, i + 5)
                                val code = hex.toIntOrNull(16)
                                    ?: throw IllegalArgumentException("MiniJson: bad \\u escape")
                                sb.append(code.toChar())
                                // This leaves i on the last hex digit; the shared i++ below steps
                                // past it.
                                i += 4
                            }
                            else -> throw IllegalArgumentException("MiniJson: unknown escape")
                        }
                        // Steps past the escape character for every escape branch.
                        i++
                    }
                    else -> { sb.append(c); i++ }
                }
            }
        }

        private fun readNumber(): Any {
            val start = i
            var floaty = false
            // A single leading '+' or '-' is consumed before the digit scan.
            if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
            while (i < s.length) {
                // Signs are also accepted inside the run so an exponent like 1e-5 scans as one
                // token.
                when (s[i]) {
                    in '0'..'9' -> i++
                    '.', 'e', 'E' -> { floaty = true; i++ }
                    '+', '-' -> i++
                    else -> break
                }
            }
            val raw = s.substring(start, i)
            require(raw.isNotEmpty()) { "MiniJson: number expected" }
            // A '.', 'e' or 'E' forces Double, so "1.5e3" gives 1500.0; otherwise Long, so "42"
            // gives 42L, with Double as fallback when the digits overflow Long, so
            // "99999999999999999999" gives 1.0E20.
            return if (floaty) raw.toDoubleOrNull()
                ?: throw IllegalArgumentException("MiniJson: bad number '$raw'")
            else raw.toLongOrNull() ?: (raw.toDoubleOrNull()
                ?: throw IllegalArgumentException("MiniJson: bad number '$raw'"))
        }

        private fun expect(word: String) {
            // The whole literal must match at i, so a bare 't' or "nul" fails here.
            require(s.startsWith(word, i)) { "MiniJson: '$word' expected" }
            i += word.length
        }
    }
}
