// Stand-in for Google+'s Person: the signed-in user's profile, as a test or the start gives it to
// GoogleApiClient.setTestPerson.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;
    private final int gender;

    /** gender as Google+ gives it: 0 male, 1 female, 2 other. */
    public Person(String displayName, int gender) {
        this.displayName = displayName;
        this.gender = gender;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getGender() {
        return gender;
    }
}
