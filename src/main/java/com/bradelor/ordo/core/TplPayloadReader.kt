/*
 * Parses one JSON text into plain Kotlin values: insertion-ordered maps for objects, lists for
 * arrays, strings, booleans, null, and Double for every number. Recursive-descent helpers share
 * the single index cursor, and each one leaves it just past the value it consumed. read() is the
 * entry point and rejects anything after the top-level value. Malformed input throws
 * IllegalArgumentException.
 */
package com.bradelor.ordo.core

/**
 * Minimal strict JSON reader.
 */
internal class TplPayloadReader(private val text: String) {
    /**
     * Cursor into text. It is never reset, so a second read() starts at the end and fails with
     * "unexpected end".
     */
    private var index = 0

    fun read(): Any? {
        skipWhitespace()
        val value = readValue()
        skipWhitespace()
        // Input such as "1 2" parses 1 and then fails here, not silently dropping the rest.
        require(index == text.length) { "trailing content" }
        return value
    }

    private fun readValue(): Any? {
        require(index < text.length) { "unexpected end" }
        // Any other leading character goes to readNumber, so a stray character like '}' is
        // reported as "bad number".
        return when (text[index]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> readLiteral("true", true)
            'f' -> readLiteral("false", false)
            'n' -> readLiteral("null", null)
            else -> readNumber()
        }
    }

    private fun readObject(): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        // Steps over the opening brace, which readValue has already matched.
        index++
        skipWhitespace()
        if (index < text.length && text[index] == '}') {
            index++
            return result
        }
        while (true) {
            skipWhitespace()
            require(index < text.length && text[index] == '"') { "object key expected" }
            val key = readString()
            skipWhitespace()
            require(index < text.length && text[index] == ':') { "colon expected" }
            index++
            skipWhitespace()
            // A repeated key overwrites the earlier value but keeps that key's original position
            // in the linked map.
            result[key] = readValue()
            skipWhitespace()
            require(index < text.length) { "unterminated object" }
            val marker = text[index]
            index++
            if (marker == '}') return result
            // A trailing comma, as in {"a":1,}, loops back and fails with "object key expected".
            require(marker == ',') { "comma expected" }
        }
    }

    private fun readArray(): List<Any?> {
        val result = mutableListOf<Any?>()
        index++
        skipWhitespace()
        if (index < text.length && text[index] == ']') {
            index++
            return result
        }
        while (true) {
            skipWhitespace()
            result += readValue()
            skipWhitespace()
            require(index < text.length) { "unterminated array" }
            val marker = text[index]
            index++
            if (marker == ']') return result
            // For [1,] the loop calls readValue on ']', which falls through to readNumber and
            // fails as "bad number".
            require(marker == ',') { "comma expected" }
        }
    }

    private fun readString(): String {
        val result = StringBuilder()
        index++
        while (index < text.length) {
            val ch = text[index++]
            when (ch) {
                '"' -> return result.toString()
                '\\' -> {
                    require(index < text.length) { "bad escape" }
                    when (text[index++]) {
                        '"' -> result.append('"')
                        '\\' -> result.append('\\')
                        '/' -> result.append('/')
                        'b' -> result.append('\b')
                        'f' -> result.append('\u000C')
                        'n' -> result.append('\n')
                        'r' -> result.append('\r')
                        't' -> result.append('\t')
                        'u' -> {
                            require(index + 4 <= text.length) { "bad unicode escape" }
                            val hex = text.substring(index, index + 4)
                            index += 4
                            result.append(hex.toInt(16).toChar())
                        }
                        else -> throw IllegalArgumentException("bad escape")
                    }
                }
                else -> result.append(ch)
            }
        }
        throw IllegalArgumentException("unterminated string")
    }

    private fun readLiteral(literal: String, value: Any?): Any? {
        require(text.startsWith(literal, index)) { "bad literal" }
        index += literal.length
        return value
    }

    private fun readNumber(): Double {
        val start = index
        while (index < text.length && text[index] in "+-0123456789.eE") index++
        require(start != index) { "bad number" }
        return text.substring(start, index).toDoubleOrNull() ?: throw IllegalArgumentException("bad number")
    }

    private fun skipWhitespace() {
        while (index < text.length && text[index].isWhitespace()) index++
    }
}
