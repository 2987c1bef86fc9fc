package com.bradelor.ordo.data.agent

import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.data.OrdoRepository

/** Hands the agent the repository held by the app's ServiceLocator. */
internal object ServiceLocatorHolder {
    /**
     * AgentController.sync calls this each time it starts a server.
     */
    fun repo(): OrdoRepository = ServiceLocator.repo
}
