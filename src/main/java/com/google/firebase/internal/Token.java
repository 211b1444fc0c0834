/*
 * Value wrapper around one token string whose equality, hash and text form all derive from that
 * string alone, so two instances holding equal strings, or both null, compare equal.
 */
package com.google.firebase.internal;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class Token {
    private String token;

    public Token(String token) {
        this.token = token;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Token)) {
            return false;
        }

        Token other = (Token) o;
        return Objects.equal(token, other.token);
    }

    @Override
    public final int hashCode() {
        // Hashes a one-element array so a null token still yields a stable hash instead of
        // throwing.
        return Arrays.hashCode(new Object[]{token});
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
