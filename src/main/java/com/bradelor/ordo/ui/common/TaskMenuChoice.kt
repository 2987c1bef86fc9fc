package com.bradelor.ordo.ui.common

import com.bradelor.ordo.core.RescheduleKind

/** A scheduling choice made from the task menu. */
sealed interface TaskMenuChoice {
    /**
     * Only Preset carries data; Custom and Clear are singletons.
     */
    data class Preset(val kind: RescheduleKind) : TaskMenuChoice
    data object Custom : TaskMenuChoice
    data object Clear : TaskMenuChoice
}
