package com.bradelor.ordo.data

/**
 * File-private, so only code in this file can throw or catch it.
 */
private class AbortTx : RuntimeException("template instantiate aborted")
