/*
 * Makes select fair by registering its clauses in a shuffled order before running the usual
 * selection logic, so no clause wins just by being listed first.
 */
package kotlinx.coroutines.selects

/**
 * A [select] implementation that registers its clauses in a random order.
 */
@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(null) {
    // A separate list to register clauses in a random order.
    private val clausesToRegister = mutableListOf<ClauseData>()

    /**
     * Not supported by this implementation; always throws.
     */
    @Suppress("DEPRECATION_ERROR")
    override fun <Q> SelectClause1<Q>.invoke(block: suspend (Q) -> R) {
        throw NullPointerException()
    }

    /**
     * Unbiasedly registers all clauses in a random order and starts this `select`.
     */
    override suspend fun doSelect(): R =
        try {
            // Register all clauses in a random order.
            clausesToRegister.shuffle()
            // Register each clause one by one.
            for (clause in clausesToRegister) {
                // Clauses register in the shuffled order. The finally block clears the list even
                // if a registration throws, and only after that does the inherited doSelect run.
                clause.register(false)
            }
        } finally {
            // Clear the temporary clause list.
            clausesToRegister.clear()
        }.let {
            // Start the `select`, delegating
            // to the plain implementation.
            super@UnbiasedSelectImplementation.doSelect()
        }
}
