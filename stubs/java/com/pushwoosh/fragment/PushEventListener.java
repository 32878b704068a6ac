// Stand-in for Pushwoosh's PushEventListener (Pushwoosh is not served).
package com.pushwoosh.fragment;

public interface PushEventListener {
    void doOnRegistered(String registrationId);

    void doOnRegisteredError(String errorId);

    void doOnMessageReceive(String message);

    void doOnUnregistered(String message);

    void doOnUnregisteredError(String errorId);
}
