/*
 * Declares a private constant limiting note length.
 */
package com.bradelor.ordo.ui.edit

private const val NOTE_MAX_LEN = 2000
