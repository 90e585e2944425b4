package io.nekohasekai.sagernet.utils

/** Упорядочивает записи по значению, от большего к меньшему. */
fun compareValuesByDescendingValue(): Comparator<Map.Entry<*, Long>> =
    compareByDescending<Map.Entry<*, Long>> { it.value }
