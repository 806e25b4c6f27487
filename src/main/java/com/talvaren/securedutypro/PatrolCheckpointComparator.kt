/*
 * Orders patrol checkpoints by their sequence value, in ascending order.
 */
package com.talvaren.securedutypro

internal class PatrolCheckpointComparator : Comparator<PatrolCheckpoint> {
    override fun compare(a: PatrolCheckpoint, b: PatrolCheckpoint): Int =
        compareValues(a.sequence, b.sequence)
}
