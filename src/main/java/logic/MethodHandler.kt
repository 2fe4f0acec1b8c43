package logic

/**
 * A native job that the bridge runs for one channel method: a JsonActionHandler answers with its
 * return value, an AsyncMethodHandler answers through the callback itself.
 */
interface MethodHandler
