/*
 * Adapts an iterable of CallTarget into a Kotlin Grouping keyed by displayName, so grouping
 * operations such as eachCount can run on display names.
 */
package com.galrelin.elder.ui.screens

private class CallTargetGrouping(private val source: Iterable<CallTarget>) : Grouping<CallTarget, String> {
    override fun sourceIterator(): Iterator<CallTarget> = source.iterator()
    override fun keyOf(element: CallTarget): String = element.displayName
}
