/*
 * The avatar format's %s takes a user id, for use with String.format.
 */
package ws.chief.food.tasty.video.utils;

/**
 * Shared constants: the Graph picture URL for a user id.
 */
public class Constants {
    public static final String AVATAR_URL_FORMAT = "https://graph.facebook.com/%s/picture?type=square";
}
