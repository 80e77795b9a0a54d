/*
 * Density implementation that converts between sp and dp through its own ScaleConverter. P accepts
 * only Sp-typed text units, y wraps a converted value as an Sp unit, and equality and hashing
 * cover density, fontScale and converter.
 */
package unnamed

class DensityWithConverter(
    @JvmField val density: Float,
    @JvmField val fontScale: Float,
    @JvmField val converter: ScaleConverter,
) : androidx.compose.ui.unit.a {
    override fun P(a: Long): Float {
        val sp = TextUnits.type(a)
        // Unit type of Sp values.
        val sp2 = 4294967296L
        // Any unit type other than Sp goes to Checks.fail, and 0 is returned only if that call
        // returns.
        if (UnitTypes.equal(sp, sp2)) {
            return androidx.compose.ui.unit.b.b(converter.spToDp(TextUnits.value(a)))
        } else {
            Checks.fail("Only Sp can convert to Px")
            return 0.0f
        }
    }

    override fun b(): Float {
        return density
    }

    override fun m(): Float {
        return fontScale
    }

    override fun y(a: Float): Long {
        // Builds the result with the same Sp unit-type constant that P checks for.
        return androidx.compose.ui.unit.c.d(4294967296L, converter.dpToSp(a))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Float.compareTo makes NaN equal to NaN but treats 0.0f and -0.0f as different, unlike
        // ==.
        return (other is DensityWithConverter)
                && density.compareTo(other.density) == 0
                && fontScale.compareTo(other.fontScale) == 0
                && converter == other.converter
    }

    override fun hashCode(): Int {
        val combined = Hashing.mix(fontScale, density.hashCode() * 31, 31)
        return converter.hashCode() + combined
    }

    override fun toString(): String {
        return "DensityWithConverter(density=$density, fontScale=$fontScale, converter=$converter)"
    }
}
