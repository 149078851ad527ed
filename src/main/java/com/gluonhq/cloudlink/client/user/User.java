/*
 * Holds the name of a signed-in user, fixed at creation.
 */
package com.gluonhq.cloudlink.client.user;

/**
 * The signed-in user.
 */
public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
