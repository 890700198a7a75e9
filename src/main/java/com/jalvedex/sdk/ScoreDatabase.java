package com.jalvedex.sdk;

/**
 * The scores a game has set locally under one score name, each with the time it was set.
 */
final public class ScoreDatabase extends LocalDatabase {

    public ScoreDatabase(String name) {
        super(name);
        // "if not exists" lets the constructor run again on the same name.
        update("create table if not exists scores (score integer, time integer)");
    }

    public void addScore(int score) {
        // The time is in epoch seconds.
        update("insert into scores (score, time) values (?, ?)", score, System.currentTimeMillis() / 1000L);
    }
}
