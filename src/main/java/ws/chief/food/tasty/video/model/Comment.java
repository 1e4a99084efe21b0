/*
 * Mutable holder for one comment or reply as the screens show it: author name, avatar and message,
 * like and reply counts, and date. userId, createdTime and liked are write-only here, so nothing
 * in this class reads them back.
 */
package ws.chief.food.tasty.video.model;

import java.util.Date;

/**
 * One comment or reply.
 */
public class Comment {
    private String id;
    private String message;
    private String name;
    private String userId;
    private String avatarUrl;
    /**
     * createdTime keeps the raw string while createdDate holds a Date; the two are set
     * independently and nothing here keeps them in step.
     */
    private String createdTime;
    private Date createdDate;
    private int likeCount;
    private int commentCount;
    private boolean liked;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }

    public int getLikeCount() { return likeCount; }
    public void setLikeCount(int likeCount) { this.likeCount = likeCount; }

    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int commentCount) { this.commentCount = commentCount; }

    public void setLiked(boolean liked) { this.liked = liked; }
}
