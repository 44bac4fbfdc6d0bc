/*
 * Provider that returns the value fixed at construction, so it always reports itself available and
 * resolve gives the same result as get.
 */
package app.device;

import za.k_2;

public final class ConstantProvider implements Provider {
    private final Object value;

    public ConstantProvider(Object value) {
        this.value = value;
    }

    @Override
    public Object get() {
        return this.value;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public Object resolve() {
        return get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Rejects null and any other Provider implementation, even one that would return an equal
        // value.
        if (!(o instanceof ConstantProvider)) {
            return false;
        }
        ConstantProvider other = (ConstantProvider) o;
        // Two providers are equal exactly when k_2.a accepts their values.
        if (!k_2.a(value, other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object value = this.value;
        // A null value hashes to 0, matching equality between two providers that both hold null.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "ValueProvider(value=" + value + ")";
    }
}
