package com.bradelor.ordo.core

/** Result of parsing a template: a status and, when available, the payload. */
data class TemplateParseResult(val status: String, val payload: TemplatePayload?)
