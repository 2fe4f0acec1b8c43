package kotlinx.coroutines

/**
 * State of a completed continuation, together with the handlers to run when it is cancelled.
 */
internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: m_2? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    /**
     * True only when a cancellation cause has been recorded.
     */
    fun c(): Boolean = cancelCause != null

    /**
     * Passes the cause to each handler that is present and skips absent ones.
     */
    fun d(cont: p_2<*>, cause: Throwable) {
        cancelHandler?.let { cont.p(it, cause) }
        onCancellation?.let { cont.q(it, cause) }
    }
}
