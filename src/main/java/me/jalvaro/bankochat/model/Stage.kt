/*
 * The application's lifecycle stages. Only Locked carries data, its failure message; every other
 * stage is a singleton.
 */
package me.jalvaro.bankochat.model

/**
 * Where the application is in its lifecycle.
 */
sealed interface Stage
{
    data object Welcome : Stage

    data object Loading : Stage
    data object Closed : Stage

    /** The vault could not be opened; [message] says why. */
    class Locked(val message: String) : Stage

    data object Ready : Stage
}
