package ws.chief.food.tasty.video.model;

/**
 * The signed-in Facebook user. The avatar is set and read under more than one name.
 */
public class User {
    private String id;
    private String name;
    private String avatarUrl;

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAvatarUrl() { return avatarUrl; }
    public String getAvatar() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public void setAvatar(String avatar) { this.avatarUrl = avatar; }
    public void setPictureUrl(String pictureUrl) { this.avatarUrl = pictureUrl; }
}
