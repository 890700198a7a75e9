package com.jalvedex.sdk;

public final class KeyedCipher {
    public KeyedCipher(String name, byte[] key, int version) {
    }
}
