/*
 * Signs the user in, reporting the user on success or a message on failure.
 */
package com.gluonhq.cloudlink.client.user;

import java.util.function.Consumer;

/**
 * Signs the user in before a read, write or remove. Handed in by the caller.
 */
public interface UserClient {

    boolean isAuthenticated();

    void authenticate(Consumer<User> onAuthenticated, Consumer<String> onFailure);
}
