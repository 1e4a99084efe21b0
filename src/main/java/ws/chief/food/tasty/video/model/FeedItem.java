/*
 * Mutable holder for one page post: its type, texts, media URLs, image attachments, counters and
 * the viewer's like state. The feed adapter test checks that the application holds the very same
 * object as the tapped row. Changes made in place, such as a like toggle or a raised comment
 * count, are therefore seen by whoever reads it next. Several getters are named for how the value
 * is used rather than for the field: getLinkUrl reads link, getVideoUrl reads source and
 * getPermalink reads permalinkUrl.
 */
package ws.chief.food.tasty.video.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One post of the page feed.
 */
public class FeedItem {
    private String id;
    private String fullPicture;
    private String createdTime;
    /**
     * createdDate is stored apart from the raw createdTime string and is the only time value that
     * can be read back.
     */
    private Date createdDate;
    /**
     * type is a free string; nothing here ties it to attachments, source or link.
     */
    private String type;
    private String message;
    private String story;
    private String link;
    private String source;
    private String caption;
    private String description;
    private String attachmentTitle;
    private String attachmentType;
    /**
     * Null until setAttachments is called; the list is stored and returned as given, not copied.
     */
    private ArrayList<Attachment> attachments;
    /**
     * Counters are plain ints with no bound enforced here.
     */
    private int likeCount;
    private int commentCount;
    private int shareCount;
    private boolean liked;
    private String permalinkUrl;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public void setFullPicture(String fullPicture) { this.fullPicture = fullPicture; }
    public String getFullPicture() { return fullPicture; }

    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    public Date getCreatedDate() { return createdDate; }
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public void setStory(String story) { this.story = story; }

    public void setLink(String link) { this.link = link; }
    public String getLinkUrl() { return link; }

    public void setSource(String source) { this.source = source; }
    public String getVideoUrl() { return source; }

    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public void setAttachmentTitle(String attachmentTitle) { this.attachmentTitle = attachmentTitle; }
    public String getAttachmentTitle() { return attachmentTitle; }

    public void setAttachmentType(String attachmentType) { this.attachmentType = attachmentType; }

    public ArrayList<Attachment> getAttachments() { return attachments; }
    public void setAttachments(ArrayList<Attachment> attachments) { this.attachments = attachments; }

    public int getLikeCount() { return likeCount; }
    public void setLikeCount(int likeCount) { this.likeCount = likeCount; }

    public int getCommentCount() { return commentCount; }
    public void setCommentCount(int commentCount) { this.commentCount = commentCount; }

    public int getShareCount() { return shareCount; }
    public void setShareCount(int shareCount) { this.shareCount = shareCount; }

    public boolean isLiked() { return liked; }
    public void setLiked(boolean liked) { this.liked = liked; }

    public void setPermalinkUrl(String permalinkUrl) { this.permalinkUrl = permalinkUrl; }
    public String getPermalink() { return permalinkUrl; }
}
