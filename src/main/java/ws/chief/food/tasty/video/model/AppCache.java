/*
 * Holds a Facebook page's id, name and avatar URL as plain mutable fields; the id can be set here
 * but has no getter.
 */
package ws.chief.food.tasty.video.model;

/**
 * The Facebook page info: id, name and picture.
 */
public class AppCache {
    private String id;
    private String name;
    private String avatarUrl;

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
}
