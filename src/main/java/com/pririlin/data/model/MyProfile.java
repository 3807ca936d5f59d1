/*
 * Holds a user's profile as Gson reads it, including the apiKey, with null-safe readers and
 * parsers for its packed text fields. myTutors packs a tutor list as ";"-separated text, which
 * getMyTutorList splits and joinTutors builds. city and country may each hold two ";"-joined
 * parts, and getLocation picks between them. equals compares every field by value, and userType
 * decides which of isTutor, isStudent or isPendingTutor is true.
 */
package com.pririlin.data.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class MyProfile {

    @SerializedName("id")
    public int id;

    @SerializedName("email")
    public String email;

    @SerializedName("firstname")
    public String firstName;

    @SerializedName("lastname")
    public String lastName;

    @SerializedName("usertype")
    public int userType;

    @SerializedName("picture")
    public String picture;

    @SerializedName("phonenumber")
    public String phoneNumber;

    /**
     * Several text fields start as "", and Gson keeps that value when the JSON lacks the key,
     * because the class has a no-argument constructor. An explicit JSON null still replaces them,
     * so the getters guard against null.
     */
    @SerializedName("intro")
    public String bio = "";

    @SerializedName("mytutors")
    public String myTutors = "";

    @SerializedName("gender")
    public String gender = "";

    @SerializedName("city")
    public String city = "";

    @SerializedName("country")
    public String country = "";

    @SerializedName("organization")
    public String organization = "";

    /**
     * Private, so it is read through getOrganizationLogo.
     */
    @SerializedName("orglogo")
    private String organizationLogo = "";

    @SerializedName("acceptsnew")
    public int acceptsNew;

    @SerializedName("loves_count")
    public int lovesCount;

    @SerializedName("verified")
    public int verified;

    @SerializedName("apikey")
    public String apiKey;

    /**
     * Has no SerializedName, so Gson uses the key lastSynced. It is also set through the full
     * constructor.
     */
    public String lastSynced = "";

    public MyProfile() {
    }

    /**
     * Copies every argument into its field as given. Nulls passed here stay null and are masked
     * only by the getters.
     */
    @SuppressWarnings("SameParameterValue")
    public MyProfile(int id,
                     String email,
                     String firstName,
                     String lastName,
                     int userType,
                     String picture,
                     String phoneNumber,
                     String bio,
                     String myTutors,
                     String gender,
                     String city,
                     String country,
                     String organization,
                     String organizationLogo,
                     int acceptsNew,
                     int lovesCount,
                     int verified,
                     String apiKey,
                     String lastSynced) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userType = userType;
        this.picture = picture;
        this.phoneNumber = phoneNumber;
        this.bio = bio;
        this.myTutors = myTutors;
        this.gender = gender;
        this.city = city;
        this.country = country;
        this.organization = organization;
        this.organizationLogo = organizationLogo;
        this.acceptsNew = acceptsNew;
        this.lovesCount = lovesCount;
        this.verified = verified;
        this.apiKey = apiKey;
        this.lastSynced = lastSynced;
    }

    /**
     * getFirstName, getLastName, getBio and getMyTutors return "" for null but leave the field
     * itself unchanged.
     */
    public final String getFirstName() {
        if (firstName == null) {
            return "";
        }
        return this.firstName;
    }

    public final String getLastName() {
        if (lastName == null) {
            return "";
        }
        return this.lastName;
    }

    /**
     * Unlike the other getters, this one writes "" back into the picture field when it is null, so
     * later direct reads of picture also see "".
     */
    public final String getPicture() {
        if (picture == null) {
            picture = "";
        }
        return this.picture;
    }

    public final String getBio() {
        if (bio == null) {
            return "";
        }
        return this.bio;
    }

    public final String getMyTutors() {
        if (myTutors == null) {
            return "";
        }
        return this.myTutors;
    }

    /**
     * Splits myTutors on ";", so "A;B" gives [A, B], and null or empty gives an empty list.
     * String.split drops trailing empty parts, so "A;" gives [A], while "A;;B" keeps an empty
     * middle entry. A new list is built on each call, so changing it does not touch myTutors.
     */
    public final List<String> getMyTutorList() {
        List<String> myTutorList = new ArrayList<>();
        if (myTutors == null) {
            return myTutorList;
        }
        if (myTutors.isEmpty()) {
            return myTutorList;
        }
        if (!myTutors.contains(";")) {
            myTutorList.add(this.myTutors);
            return myTutorList;
        }
        String[] tutors = this.myTutors.split(";");
        for (int p = 0; p < tutors.length; p++) {
            myTutorList.add(tutors[p]);
        }
        return myTutorList;
    }

    /**
     * Builds the ";"-joined form that getMyTutorList reads back: [A, B] gives "A;B" and an empty
     * list gives "".
     */
    public static String joinTutors(final List<String> myTutors) {
        return TextUtils.join(";", myTutors);
    }

    public final String getGender() {
        return gender == null ? "" : gender;
    }

    public final String getCity() {
        return city == null ? "" : city;
    }

    public final String getCountry() {
        return country == null ? "" : country;
    }

    /**
     * City and country may each hold two parts joined by ";". isForCountry picks the second part,
     * otherwise the first; a missing field or part reads as empty.
     */
    public final String getLocation(final boolean isForCountry) {
        String countryPart;
        String cityPart;

        // The contains test goes through the null-safe getter, so the direct split on this.country
        // below only runs when the field is non-null.
        if (!getCountry().contains(";")) {
            countryPart = getCountry();
        } else if (isForCountry) {
            // The limit -1 keeps a trailing empty part, so "a;" yields "" here instead of an index
            // error.
            countryPart = this.country.split(";", -1)[1];
        } else {
            countryPart = this.country.split(";")[0];
        }
        if (!getCity().contains(";")) {
            cityPart = getCity();
        } else if (isForCountry) {
            cityPart = this.city.split(";", -1)[1];
        } else {
            cityPart = this.city.split(";")[0];
        }
        // Example: country "a;b" and city "c;d" give "b, d" when isForCountry is true and "a, c"
        // otherwise. With an empty city part, only the country part is returned.
        if (countryPart.isEmpty() && cityPart.isEmpty()) {
            return "";
        }
        if (cityPart.isEmpty()) {
            return countryPart;
        }
        return countryPart + ", " + cityPart;
    }

    public final String getPhoneNumber() {
        return phoneNumber == null ? "" : phoneNumber;
    }

    public final String getOrganization() {
        return organization == null ? "" : organization;
    }

    @SuppressWarnings("WeakerAccess")
    public final String getOrganizationLogo() {
        return organizationLogo == null ? "" : organizationLogo;
    }

    public final String getLastSynced() {
        return lastSynced == null ? "" : lastSynced;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object other) {
        // Compares the int fields first, then each String field, where null equals only null.
        // apiKey and lastSynced take part too, so two profiles that differ only in sync time are
        // unequal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof MyProfile)) {
            return false;
        }
        MyProfile otherProfile = (MyProfile) other;

        if (id != otherProfile.id) {
            return false;
        }
        if (userType != otherProfile.userType) {
            return false;
        }
        if (acceptsNew != otherProfile.acceptsNew) {
            return false;
        }
        if (lovesCount != otherProfile.lovesCount) {
            return false;
        }
        if (verified != otherProfile.verified) {
            return false;
        }
        if (email != null ? !email.equals(otherProfile.email) : otherProfile.email != null) {
            return false;
        }
        if (firstName != null ? !firstName.equals(otherProfile.firstName) : otherProfile.firstName != null) {
            return false;
        }
        if (lastName != null ? !lastName.equals(otherProfile.lastName) : otherProfile.lastName != null) {
            return false;
        }
        if (picture != null ? !picture.equals(otherProfile.picture) : otherProfile.picture != null) {
            return false;
        }
        if (phoneNumber != null ? !phoneNumber.equals(otherProfile.phoneNumber) : otherProfile.phoneNumber != null) {
            return false;
        }
        if (bio != null ? !bio.equals(otherProfile.bio) : otherProfile.bio != null) {
            return false;
        }
        if (myTutors != null ? !myTutors.equals(otherProfile.myTutors) : otherProfile.myTutors != null) {
            return false;
        }
        if (gender != null ? !gender.equals(otherProfile.gender) : otherProfile.gender != null) {
            return false;
        }
        if (city != null ? !city.equals(otherProfile.city) : otherProfile.city != null) {
            return false;
        }
        if (country != null ? !country.equals(otherProfile.country) : otherProfile.country != null) {
            return false;
        }
        if (organization != null ? !organization.equals(otherProfile.organization) : otherProfile.organization != null) {
            return false;
        }
        if (organizationLogo != null ? !organizationLogo.equals(otherProfile.organizationLogo) : otherProfile.organizationLogo != null) {
            return false;
        }
        if (apiKey != null ? !apiKey.equals(otherProfile.apiKey) : otherProfile.apiKey != null) {
            return false;
        }
        return lastSynced != null ? lastSynced.equals(otherProfile.lastSynced) : otherProfile.lastSynced == null;

    }

    /**
     * Prints the raw fields, so nulls appear as null and the apiKey appears in full.
     */
    @Override
    public String toString() {
        return "MyProfile{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", userType=" + userType +
                ", picture='" + picture + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", bio='" + bio + '\'' +
                ", myTutors='" + myTutors + '\'' +
                ", gender='" + gender + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", organization='" + organization + '\'' +
                ", organizationLogo='" + organizationLogo + '\'' +
                ", acceptsNew=" + acceptsNew +
                ", lovesCount=" + lovesCount +
                ", verified=" + verified +
                ", apiKey='" + apiKey + '\'' +
                ", lastSynced='" + lastSynced + '\'' +
                '}';
    }

    /**
     * userType 1 means tutor, 2 student and -1 pending tutor; any other value makes all three
     * checks false.
     */
    public final boolean isTutor() {
        return (userType == 1);
    }

    public final boolean isStudent() {
        return (userType == 2);
    }

    public final boolean isPendingTutor() {
        return (userType == -1);
    }
}
