/*
 * Handle returned by Welletor.newDebugInstance; its close method performs no work.
 */
package welletor

class DebugInstance {
    fun close() {}
}
