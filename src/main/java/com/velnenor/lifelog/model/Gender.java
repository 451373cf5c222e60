package com.velnenor.lifelog.model;

/**
 * The {@link Gender} enum defines all possible genders a user can have in the system.
 */
public enum Gender {
    MALE,
    FEMALE;

    /**
     * Matches exact, case-sensitive enum names. Null or unknown input falls back to MALE, so this
     * never returns null.
     */
    public static Gender fromName(String gender) {
        for (Gender g: Gender.values()) {
            if (g.name().equals(gender)) {
                return g;
            }
        }

        return Gender.MALE;
    }
}
