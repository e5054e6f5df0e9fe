/*
 * Identifies a profile by an int id fixed at construction.
 */
package ru.ixrevia.common.model;

/**
 * The person researches are recorded for.
 */
public class UserProfile {
    public final int id;

    public UserProfile(int id) {
        this.id = id;
    }
}
