/*
 * Typed view of a "Pet" object. PetApplication registers it, so queries return it. Each getter and
 * setter pair reads or writes one field by its string key: nickname, avatar, species, gender,
 * feature, birthday and the master user. The setters change only the local object, and saving is
 * left to callers.
 */
package com.oblevik.pet.bean;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.Date;

/**
 * 宠物 (class "Pet"). species indexes pet_species_arr; gender 1 is male, 2 female; master is the
 * owning user.
 */
@AVClassName("Pet")
public class PetBO extends AVObject {

    /**
     * The SDK creates registered subclasses through this no-argument constructor.
     */
    public PetBO() {
    }

    /**
     * Each key must match the server field name exactly; a misspelled key reads an empty value.
     */
    public String getNickname() {
        return getString("nickname");
    }

    public void setNickname(String nickname) {
        put("nickname", nickname);
    }

    public String getAvatar() {
        return getString("avatar");
    }

    public void setAvatar(String avatar) {
        put("avatar", avatar);
    }

    public int getSpecies() {
        // An index into pet_species_arr, so it must stay within that array's range.
        return getInt("species");
    }

    public void setSpecies(int species) {
        put("species", species);
    }

    public int getGender() {
        return getInt("gender");
    }

    public void setGender(int gender) {
        put("gender", gender);
    }

    public String getFeature() {
        return getString("feature");
    }

    public void setFeature(String feature) {
        put("feature", feature);
    }

    public Date getBirthday() {
        // The birthday is stored as a Date field, not as text.
        return getDate("birthday");
    }

    public void setBirthday(Date birthday) {
        put("birthday", birthday);
    }

    public AVUser getMaster() {
        // The owner is kept as a user reference under "master".
        return getAVUser("master");
    }

    public void setMaster(AVUser master) {
        put("master", master);
    }
}
