package me.jalvaro.bankochat.core.storage

/**
 * Raised when the saved profile can't be read, unlocked or matched to its key. The message is
 * written for the person using the app.
 */
class ProfileUnlockException(message: String, cause: Throwable? = null) :
  Exception(message, cause)
