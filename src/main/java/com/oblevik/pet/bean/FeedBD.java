package com.oblevik.pet.bean;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 动态 (class "Feed"). type 1 is the author's own feed, 2 a pet's feed (pet set). The picture is
 * either the "imageUrl" string or, for older feeds, the "image" file.
 */
@AVClassName("Feed")
public class FeedBD extends AVObject {

    public FeedBD() {
    }

    public AVUser getAuthor() {
        return getAVUser("author");
    }

    public void setAuthor(AVUser author) {
        put("author", author);
    }

    public PetBO getPet() {
        return getAVObject("pet");
    }

    public void setPet(PetBO pet) {
        put("pet", pet);
    }

    public String getContent() {
        return getString("content");
    }

    public void setContent(String content) {
        put("content", content);
    }

    public int getType() {
        return getInt("type");
    }

    public void setType(int type) {
        put("type", type);
    }

    public AVFile getImageFile() {
        return getAVFile("image");
    }

    public int getPraiseCount() {
        return getInt("praiseCount");
    }

    public int getCommentCount() {
        return getInt("commentCount");
    }
}
