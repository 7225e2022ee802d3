package ai.grazie.model.local

/** The context a local correction runs in. */
class LocalExecutionContext {
    companion object {
        /**
         * One shared instance, used by every plain correct call of CancellableCorrectionService.
         */
        val empty = LocalExecutionContext()
    }
}
