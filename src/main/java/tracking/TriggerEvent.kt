/*
 * Turns event strings into TriggerEvent values by exact lowercase match; null or any unknown
 * string parses to none.
 */
package tracking

enum class TriggerEvent {
    onload, unload, tap, complete, search, none;

    companion object Parser {
        fun parse(e: String?): TriggerEvent {
            return when (e) {
                "onload" -> onload
                "search" -> search
                "unload" -> unload
                "complete" -> complete
                "tap" -> tap
                else -> none
            }
        }
    }
}
