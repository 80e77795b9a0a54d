/*
 * Being a fun interface, it can be implemented with a lambda.
 */
package me.jalvaro.bankochat.core.storage

/** Persists the profile; the implementation may write asynchronously. */
fun interface ProfileStore {
  fun save(profile: Profile)
}
