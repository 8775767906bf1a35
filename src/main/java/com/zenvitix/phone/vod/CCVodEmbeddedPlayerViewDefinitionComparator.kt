package com.zenvitix.phone.vod

/**
 * Orders map entries by their Int value, ascending, and ignores keys, so equal values compare as
 * 0.
 */
internal class CCVodEmbeddedPlayerViewDefinitionComparator<T : Comparable<T>>
    : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>) =
        compareValues(a.value, b.value)
}
