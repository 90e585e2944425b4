/*
 * Lifecycle states a core manager publishes, including running on a fallback core.
 */
package io.nekohasekai.sagernet.bg.core

enum class CoreState {
    STOPPED,
    STARTING,
    RUNNING,
    FALLBACK,
    FAILED,
}
