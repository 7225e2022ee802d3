package ai.grazie.utils.mpp

import java.util.logging.Logger

class MPPLogger(private val logger: Logger) {
    /** Builds the message only when debug output is on. */
    fun debug(message: () -> String) = logger.fine(message)
}

object LoggerFactory {
    /**
     * java.util.logging returns the same Logger for the same name, so classes sharing a name share
     * its level and handlers.
     */
    fun create(name: String) = MPPLogger(Logger.getLogger(name))
}
