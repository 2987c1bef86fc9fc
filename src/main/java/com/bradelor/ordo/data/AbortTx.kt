package com.bradelor.ordo.data

/**
 * Thrown inside TemplateRepository.instantiate's transaction to roll it back.
 */
internal class AbortTx : RuntimeException("template instantiate aborted")
