/*
 * Typed view of a "Comment" object. Its accessors read and write the "type", "author" and
 * "content" fields by key. Queries return this class once PetApplication has registered it, and
 * setters change only the local object until it is saved.
 */
package com.oblevik.pet.bean;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 评论 (class "Comment"). type 1 is a comment on a feed, 2 a reply to targetUser.
 */
@AVClassName("Comment")
public class CommentBO extends AVObject {

    /**
     * The SDK creates registered subclasses through this no-argument constructor.
     */
    public CommentBO() {
    }

    public int getType() {
        // Reads the stored type: 1 marks a comment on a feed and 2 a reply.
        return getInt("type");
    }

    public void setType(int type) {
        put("type", type);
    }

    public AVUser getAuthor() {
        return getAVUser("author");
    }

    public void setAuthor(AVUser author) {
        put("author", author);
    }

    public String getContent() {
        return getString("content");
    }

    public void setContent(String content) {
        put("content", content);
    }
}
