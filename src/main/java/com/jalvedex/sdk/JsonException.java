package com.jalvedex.sdk;

public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }
}
