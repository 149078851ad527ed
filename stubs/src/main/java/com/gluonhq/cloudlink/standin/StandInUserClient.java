/*
 * Stand-in for the sign-in service, which is not rebuilt: not signed in until asked, then signs in
 * at once, or refuses when its creator made it so.
 */
package com.gluonhq.cloudlink.standin;

import com.gluonhq.cloudlink.client.user.User;
import com.gluonhq.cloudlink.client.user.UserClient;

import java.util.function.Consumer;

public class StandInUserClient implements UserClient {

    private final boolean refuse;
    private boolean authenticated;

    public StandInUserClient(boolean refuse) {
        this.refuse = refuse;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void authenticate(Consumer<User> onAuthenticated, Consumer<String> onFailure) {
        if (refuse) {
            onFailure.accept("Sign-in refused.");
        } else {
            authenticated = true;
            onAuthenticated.accept(new User("stand-in user"));
        }
    }
}
