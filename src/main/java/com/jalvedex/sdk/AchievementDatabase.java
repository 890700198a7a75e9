/*
 * A LocalDatabase subclass adding nothing beyond its name-taking constructor.
 */
package com.jalvedex.sdk;

final public class AchievementDatabase extends LocalDatabase {

    public AchievementDatabase(String name) {
        super(name);
    }
}
