/*
 * Checks that Token compares and hashes by its wrapped string, treats a null string as unequal to
 * a non-null one, never equals a bare String, and prints as Token{token=...}.
 */
package com.google.firebase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TokenTest {
    @Test
    public void equalityHashAndText() {
        assertEquals(new Token("abc"), new Token("abc"));
        assertEquals(new Token("abc").hashCode(), new Token("abc").hashCode());
        assertNotEquals(new Token("abc"), new Token("abd"));
        assertNotEquals(new Token(null), new Token("abc"));
        assertNotEquals(new Token("abc"), "abc");
        assertEquals("Token{token=abc}", new Token("abc").toString());
    }
}
