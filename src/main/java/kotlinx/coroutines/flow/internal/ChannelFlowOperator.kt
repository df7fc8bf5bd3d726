/*
 * Fuses an upstream flow with a change of context and buffering, and picks the cheapest way to
 * collect it. Subclasses supply flowCollect, which pushes upstream values into a given collector.
 * When the channel is optional, collect calls flowCollect directly if the merged context is
 * unchanged, or runs it undispatched in the new context if the dispatcher is the same. In every
 * other case it falls back to the ChannelFlow channel, which produceImpl fills.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Operator fusion.
 */
public abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    /**
     * Every path ends here, and implementations emit each upstream value into collector.
     */
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    // Runs flowCollect in newContext while the collector keeps emitting in the original context
    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) {
        // Sending and no-op collectors are used as they are. Any other collector is wrapped with
        // the caller's context, so its emissions run back in that context rather than in
        // newContext.
        val originalContextCollector = when (collector) {
            is SendingCollector<*>, is NopCollector -> collector
            else -> UndispatchedContextCollector(collector, currentCoroutineContext())
        }
        return withContextUndispatched(newContext, originalContextCollector, threadContextElements(newContext)) { flowCollect(it) }
    }

    // Changes collecting context upstream to the specified newContext, while collecting in the original context
    override suspend fun collect(collector: FlowCollector<T>) {
        // fast-path when context does not change
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = currentCoroutineContext()
            // For example, adding only a CoroutineName keeps the same ContinuationInterceptor, so
            // the undispatched branch below is taken and no channel is created.
            val newContext = collectContext.newCoroutineContext(context) // compute resulting collect context
            // resulting context is unchanged: collect directly
            if (newContext == collectContext)
                return flowCollect(collector)
            // same dispatcher: collect without a channel
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }
        // general path --- use channel to combine data
        super.collect(collector)
    }

    /**
     * On the general path, each value is sent into the channel that super.collect reads from.
     */
    override suspend fun produceImpl(scope: ProducerScope<T>) {
        flowCollect(SendingCollector(scope))
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
