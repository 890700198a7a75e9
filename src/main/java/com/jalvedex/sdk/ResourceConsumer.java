package com.jalvedex.sdk;

/**
 * Marks a screen that uses a resource (a cache or the chat service) while it is registered.
 */
public interface ResourceConsumer {
}
