/*
 * Holds a user's profile as Gson reads it, together with connection data. requesterId and friendId
 * come from the userid and friendid keys, connectionStatus from status, plus the acceptsnew and
 * liked flags. Private text fields are read through getters that map null to "". The type field
 * has no SerializedName and defaults to 1, and the byte constructor sets it to 2.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class User implements Serializable {

    @SerializedName("id")
    public int id;

    @SerializedName("firstname")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("picture")
    private String picture;

    @SerializedName("intro")
    private String bio = "";

    @SerializedName("mytutors")
    public String myTutors = "";

    @SerializedName("city")
    private String city = "";

    @SerializedName("country")
    public String country = "";

    @SerializedName("userid")
    public int requesterId;

    @SerializedName("friendid")
    public int friendId;

    @SerializedName("orglogo")
    private String organizationLogo = "";

    @SerializedName("status")
    public int connectionStatus;

    @SerializedName("acceptsnew")
    public int acceptsNew;

    @SerializedName("liked")
    public int like;

    /**
     * Gson reads this from a key named type if one is present. The field initializer runs in the
     * no-argument constructor, so parsed objects start at 1.
     */
    public int type = 1;
    private String placeholder = "";

    public User() {
    }

    /**
     * Produces an otherwise empty User with type 2 instead of the default 1.
     */
    public User(byte type) {
        this.type = 2;
    }

    /**
     * Leaves requesterId, friendId, acceptsNew and like at 0 and type at 1.
     */
    public User(int id,
                String firstName,
                String lastName,
                String picture,
                String bio,
                String myTutors,
                String city,
                String country,
                String organizationLogo,
                int connectionStatus) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.picture = picture;
        this.bio = bio;
        this.myTutors = myTutors;
        this.city = city;
        this.country = country;
        this.organizationLogo = organizationLogo;
        this.connectionStatus = connectionStatus;
    }

    /**
     * Returns "" rather than a partial name if either part is null, so "A" with a null lastName
     * gives "".
     */
    public final String getFullName() {
        if (firstName == null || lastName == null) {
            return "";
        }
        return firstName + " " + lastName;
    }

    public final String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public final String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public final String getPicture() {
        return picture == null ? "" : picture;
    }

    public final String getBio() {
        return bio == null ? "" : bio;
    }

    public final String getCity() {
        return city == null ? "" : city;
    }

    public final String getMyTutors() {
        return myTutors == null ? "" : myTutors;
    }

    /**
     * city may hold two parts joined by ";". forCountry picks the part after it, using limit -1 so
     * "x;" yields ""; otherwise the part before is returned. A city without ";" is returned whole.
     */
    public final String getCityPart(boolean forCountry) {
        if (city == null) {
            return "";
        }
        if (!city.contains(";")) {
            return city;
        }
        if (forCountry) {
            return city.split(";", -1)[1];
        }
        return city.split(";")[0];
    }

    public final String getCountry() {
        return country == null ? "" : country;
    }

    @SuppressWarnings("WeakerAccess")
    public final String getOrganizationLogo() {
        return organizationLogo == null ? "" : organizationLogo;
    }

    /**
     * True when this user's id equals requesterId, the value read from the userid key.
     */
    public final boolean isSelf() {
        return (id == requesterId);
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", picture='" + picture + '\'' +
                ", bio='" + bio + '\'' +
                ", myTutors='" + myTutors + '\'' +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", requesterId=" + requesterId +
                ", friendId=" + friendId +
                ", organizationLogo='" + organizationLogo + '\'' +
                ", connectionStatus=" + connectionStatus +
                ", acceptsNew=" + acceptsNew +
                ", like='" + like + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
