package kotlinx.coroutines

import kotlinx.atomicfu.atomic

/**
 * Holds the exception a computation completed with and whether it has been handled.
 */
@Suppress("PublicApiImplicitType")
public open class z_2(
    @JvmField public val a: Throwable,
    handled: Boolean = false
) {
    /**
     * Stored as 0 or 1 so that b() can flip it exactly once through compareAndSet.
     */
    private val _handled = atomic(if (handled) 1 else 0)

    /**
     * Returns `true` if the exception has been marked as handled.
     */
    public fun a(): Boolean = _handled.value != 0

    /**
     * Marks the exception as handled and returns `true` if it was not handled before.
     */
    public fun b(): Boolean = _handled.compareAndSet(0, 1)

    /**
     * Prints r0_2.a(this) followed by the exception in brackets.
     */
    override fun toString(): String =  "${r0_2.a(this)}[$a]"
}
