package me.jalvaro.bankochat.core

/** A source of milliseconds that only moves forward, for timeouts and keep-alives. */
fun interface Clock {
    fun millis(): Long

    companion object {
        val MONOTONIC = Clock { System.nanoTime() / 1_000_000 }
    }
}
