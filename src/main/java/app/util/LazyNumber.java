package app.util;

import java.math.BigDecimal;

/**
 * A {@link Number} that keeps the textual form of a value. The text is only parsed
 * when one of the {@link Number} accessors is called; {@link #toString()} returns
 * the original text.
 */
public final class LazyNumber extends Number {
    /**
     * The textual representation of this {@code LazyNumber} object.
     */
    public final String text;

    /**
     * Constructs a new {@code LazyNumber} instance containing the given textual
     * representation.
     *
     * @param text the textual representation of this {@code LazyNumber} object
     */
    public LazyNumber(final String text) {
        // The text is not checked here; malformed text fails with NumberFormatException only when
        // an accessor parses it. It must be non-null for hashCode.
        this.text = text;
    }

    @Override
    public double doubleValue() {
        return Double.parseDouble(this.text);
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LazyNumber)) {
            return false;
        }
        LazyNumber thatNumber = (LazyNumber) obj;
        // Equality is by text, so "1" and "1.0" are not equal even though they parse to the same
        // value. hashCode follows the same rule.
        return this.text == thatNumber.text || this.text.equals(thatNumber.text);
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(this.text);
    }

    @Override public int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public int intValue() {
        try {
            return Integer.parseInt(this.text);
        } catch (NumberFormatException e) {
            try {
                // Reached for whole numbers outside int range; the cast keeps the low 32 bits, so
                // "4294967297" gives 1.
                return (int) Long.parseLong(this.text);
            } catch (NumberFormatException nfe) {
                // Handles fractions and exponents such as "2.5" or "1e3"; the fraction is dropped.
                return new BigDecimal(this.text).intValue();
            }
        }
    }

    @Override
    public long longValue() {
        try {
            return Long.parseLong(this.text);
        } catch (NumberFormatException e) {
            return new BigDecimal(this.text).longValue();
        }
    }

    @Override
    public String toString() {
        return this.text;
    }
}
