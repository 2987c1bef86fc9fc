package com.bradelor.ordo.ui.habit

import com.bradelor.ordo.model.Habit

// Every habit item shares the same (null) content type.
private val NullContentType = { _: Habit -> null }
