package ws.chief.food.tasty.video.utils;

/**
 * Shared constants. The three names hold one value: a Graph picture URL for a user id.
 */
public class Constants {
    public static final String AVATAR_URL_FORMAT = "https://graph.facebook.com/%s/picture?type=square";
    public static final String PICTURE_URL_FORMAT = AVATAR_URL_FORMAT;
    public static final String PROFILE_PICTURE_URL = AVATAR_URL_FORMAT;
}
