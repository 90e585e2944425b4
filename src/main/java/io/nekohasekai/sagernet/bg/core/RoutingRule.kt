/*
 * Describes one routing rule; managers sort rules by ascending priority.
 */
package io.nekohasekai.sagernet.bg.core

data class RoutingRule(
    val type: String,
    val value: String,
    val outbound: String,
    val priority: Int = 0,
)
