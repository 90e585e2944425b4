/*
 * Holds one constant backend, sing-box, and exposes a boolean check against it.
 */
package io.nekohasekai.sagernet.bg.core

/**
 * Compile-time single-core switch.
 */
object FobosActiveCore {
    val BACKEND: FobosCoreBackend = FobosCoreBackend.SING_BOX

    val isSingBox: Boolean
        get() = BACKEND == FobosCoreBackend.SING_BOX
}
