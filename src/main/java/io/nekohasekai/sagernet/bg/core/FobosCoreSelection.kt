/*
 * Which backend was requested versus used, with availability and a reason.
 */
package io.nekohasekai.sagernet.bg.core

data class FobosCoreSelection(
    val requested: FobosCoreBackend,
    val actual: FobosCoreBackend,
    val singBoxAvailable: Boolean,
    val reason: String,
)
