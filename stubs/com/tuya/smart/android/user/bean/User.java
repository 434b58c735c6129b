// Stand-in for the Tuya SDK's User: a Tuya cloud account.
package com.tuya.smart.android.user.bean;

public class User {
    private final String username;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
