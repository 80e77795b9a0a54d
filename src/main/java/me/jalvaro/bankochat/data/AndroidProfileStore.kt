/*
 * Keeps the profile in one encrypted file. Writes turn the Profile into JSON, seal it with AES-GCM
 * under an AndroidKeyStore key and pass the bytes to AtomicFile. load reverses these steps, then
 * checks the result against the identity from KeystoreIdentity. Writes and wipe run on one daemon
 * thread in queue order; create and wipe wait for their task, while save returns at once and only
 * logs failures.
 */
package me.jalvaro.bankochat.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.text.Charsets

import me.jalvaro.bankochat.core.DisplayNames
import me.jalvaro.bankochat.core.crypto.Identity
import me.jalvaro.bankochat.core.crypto.KeyFingerprint
import me.jalvaro.bankochat.core.storage.Profile
import me.jalvaro.bankochat.core.storage.ProfileStore
import me.jalvaro.bankochat.core.storage.ProfileUnlockException

import org.json.JSONException

/**
 * Keeps the profile in one file in noBackupFilesDir, sealed with AES-GCM under a Keystore key.
 *
 * The file layout:
 *
 * ```
 * "BNKP" | version:u8 | iv_length:u8 | iv | ciphertext+tag
 * ```
 */
class AndroidProfileStore(context: Context) : ProfileStore {
  private val file = AtomicFile(File(context.noBackupFilesDir, "profile.dat"))
  /**
   * One thread runs queued writes one at a time in the order they were submitted; as a daemon it
   * doesn't keep the process alive.
   */
  private val writer = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "banko-profile").apply { isDaemon = true }
  }

  /** Whether a profile file exists. */
  val exists: Boolean get() = file.baseFile.exists()

  /**
   * Reads and unseals the profile, and checks that it belongs to the identity in the Keystore.
   * Contacts whose fingerprints aren't valid hex are dropped.
   */
  fun load(): Pair<Profile, Identity> {
    val sealed = try { file.readFully() }
      catch (exception: IOException) {
        throw ProfileUnlockException("Your Banko Chat profile can't be read.", exception)
      }
    // open reports a bad header, a truncated file, a missing key and a failed tag check all as
    // GeneralSecurityException.
    val plaintext = try {
      open(sealed)
    } catch (exception: GeneralSecurityException) {
      throw ProfileUnlockException(
        "Your Banko Chat profile can't be unlocked. The phone's keystore no longer has its " +
          "key, or the file is damaged.",
        exception,
      )
    }
    val profile = try { Profile.fromJson(String(plaintext, Charsets.UTF_8)) }
    catch (exception: JSONException) {
      throw ProfileUnlockException("Your Banko Chat profile is damaged.", exception)
    } finally {
      plaintext.fill(0)
    }
    // Both caught failures become null, which the elvis below turns into the missing-key message
    // with no cause attached.
    val identity = try {
      KeystoreIdentity.load()
    } catch (exception: GeneralSecurityException) {
      null
    } catch (exception: IOException) {
      null
    } ?: throw ProfileUnlockException("Your Banko Chat key is missing from the phone's keystore.")
    if (identity.fingerprintHex != profile.identityFingerprint) {
      throw ProfileUnlockException(
        "Your Banko Chat profile belongs to a different key than the one in the phone's keystore.",
      )
    }
    // Contacts are dropped only in memory; the file keeps them until the next save rewrites it.
    profile.contacts.removeAll { !KeyFingerprint.isHex(it.fingerprint) }
    return profile to identity
  }

  /** Creates a Keystore identity and writes its first profile, waiting for the write. */
  fun create(displayName: String): Pair<Profile, Identity> {
    val identity = KeystoreIdentity.create()
    val profile = Profile(
      identityFingerprint = identity.fingerprintHex,
      displayName = DisplayNames.sanitize(displayName) ?: "Unnamed",
    )
    val json = profile.toJson()
    // get() blocks until the write finishes and rethrows a write failure wrapped in
    // ExecutionException, unlike save, which only logs.
    writer.submit { write(json) }.get()
    return profile to identity
  }

  /** Queues [profile] behind whatever is already being written. */
  override fun save(profile: Profile) {
    // The JSON is built now, on the caller's thread, so later changes to profile don't alter this
    // queued write.
    val json = profile.toJson()
    writer.execute {
      try {
        write(json)
      } catch (exception: Exception) {
        Log.w(TAG, "Couldn't save the profile", exception)
      }
    }
  }

  /** Deletes the profile file, the identity and the profile's sealing key. */
  fun wipe() {
    // This runs behind any pending saves; a save queued afterwards would recreate the file under a
    // newly generated key.
    writer.submit {
      file.delete()
      KeystoreIdentity.delete()
      val store = KeystoreIdentity.keyStore()
      if (store.containsAlias(PROFILE_KEY)) store.deleteEntry(PROFILE_KEY)
    }.get()
  }

  /**
   * Seals [json] and writes it; [AtomicFile] keeps an interrupted write from replacing the
   * previous file.
   */
  private fun write(json: String) {
    val plaintext = json.toByteArray(Charsets.UTF_8)
    val sealed = try { seal(plaintext) } finally { plaintext.fill(0) }
    // Sealing finishes before startWrite, so a cipher failure leaves the existing file untouched.
    val stream = file.startWrite()
    try {
      stream.write(sealed)
      file.finishWrite(stream)
    } catch (exception: IOException) {
      // failWrite drops the partial output and keeps the previous file; the exception then reaches
      // save's log or create's get().
      file.failWrite(stream)
      throw exception
    }
  }

  private fun seal(plaintext: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The key is generated on first use.
    cipher.init(Cipher.ENCRYPT_MODE, profileKey(create = true))
    cipher.updateAAD(AAD)
    val sealed = cipher.doFinal(plaintext)
    // No IV was passed to init, so the cipher generated one; it goes into the header so that open
    // can decrypt.
    val iv = cipher.iv
    // Example: with a 12-byte IV the header is 4 + 1 + 1 + 12 = 18 bytes, followed by ciphertext
    // as long as the plaintext and a 16-byte tag.
    return MAGIC +
      byteArrayOf(VERSION, iv.size.toByte()) +
      iv +
      sealed
  }

  private fun open(sealed: ByteArray): ByteArray {
    // Header: four magic bytes, the version and the IV length.
    if (
      sealed.size < 6 ||
      !sealed.copyOfRange(0, 4).contentEquals(MAGIC) ||
      sealed[4] != VERSION
    ) {
      throw GeneralSecurityException("Not a Banko Chat profile.")
    }
    val ivLength = sealed[5].toInt() and 0xFF
    // The length byte is masked to 0–255; with ivLength 12 the ciphertext starts at byte 18.
    val bodyStart = ivLength + 6
    // The body has to hold at least the 16-byte GCM tag.
    if (sealed.size < ivLength + 22) {
      throw GeneralSecurityException("Truncated profile.")
    }
    // open never creates a key, so a missing key fails here instead of being silently replaced.
    val key = profileKey(create = false)
      ?: throw GeneralSecurityException("The profile key is gone.")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      key,
      // The IV is read from the header.
      GCMParameterSpec(128, sealed, 6, ivLength),
    )
    cipher.updateAAD(AAD)
    // doFinal checks the tag over the ciphertext and AAD and throws AEADBadTagException on any
    // mismatch, such as a wrong key or an altered body.
    return cipher.doFinal(sealed, bodyStart, sealed.size - bodyStart)
  }

  /**
   * The Keystore key that seals the profile file.
   *
   * Returns null if it doesn't exist and [create] is false.
   */
  private fun profileKey(create: Boolean): SecretKey? {
    val keyStore = KeystoreIdentity.keyStore()
    val existing = keyStore.getKey(PROFILE_KEY, null)
    if (existing is SecretKey) return existing
    if (!create) return null
    // The key is generated inside AndroidKeyStore under PROFILE_KEY and can be used only for
    // 256-bit AES-GCM without padding.
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        PROFILE_KEY,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return generator.generateKey()
  }

  private companion object {
    const val TAG = "BankoChat"

    /** Keystore alias of the profile's sealing key. */
    const val PROFILE_KEY = "banko.profile"

    val MAGIC = "BNKP".toByteArray(Charsets.US_ASCII)
    /**
     * open rejects any other version byte, so changing this value makes existing profile files
     * unreadable.
     */
    const val VERSION: Byte = 1

    /** Associated data authenticated with every sealed profile. */
    val AAD = "BankoChat profile v1".toByteArray(Charsets.US_ASCII)

  }
}
