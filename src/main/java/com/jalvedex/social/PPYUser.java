package com.jalvedex.social;

public interface PPYUser {
    String getNickname();

    int getUserID();
}
