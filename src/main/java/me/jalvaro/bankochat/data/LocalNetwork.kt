/*
 * Decides whether a connection target needs the local-network permission and whether that
 * permission is held. isLocal(String) resolves the host and checks each address against the LAN
 * ranges, counting any failure as not local. isAllowed returns true on older SDKs without checking
 * the permission.
 */
package me.jalvaro.bankochat.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.net.InetAddress

/**
 * The runtime "local network" permission. It's needed to connect to **LAN**
 * addresses (RFC 1918 / `100.64/10` / IPv6 ULA) but **not** for public ones, so only LAN I/O
 * needs to be gated behind it.
 *
 * Inert below SDK 37: always allowed.
 */
object LocalNetwork {
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    /** True if local-network access is available (always true below SDK 37). */
    fun isAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED

    /** True if [host] resolves to an address that needs the local-network permission to reach. */
    fun isLocal(host: String): Boolean = try {
        // Resolving may block on a DNS lookup, and one local address among several results is
        // enough to return true.
        InetAddress.getAllByName(host).any { isLocal(it) }
    } catch (_: Exception) {
        false
    }

    /** Link-local, site-local (RFC 1918), shared address space (RFC 6598), or IPv6 ULA. Loopback excluded. */
    fun isLocal(address: InetAddress): Boolean {
        if (address.isLoopbackAddress) return false
        if (address.isSiteLocalAddress || address.isLinkLocalAddress) return true
        val b = address.address
        return when (b.size) {
            4 -> (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64 // 100.64.0.0/10
            // Masking off the lowest bit maps both 0xFC and 0xFD to 0xFC, so fc00:: and fd00::
            // addresses both match.
            16 -> (b[0].toInt() and 0xFE) == 0xFC // fc00::/7 unique-local
            else -> false
        }
    }
}
