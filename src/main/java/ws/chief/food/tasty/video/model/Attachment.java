/*
 * Plain holder of one image's height, width and URL; being Serializable lets it be put in an
 * Intent or Bundle extra.
 */
package ws.chief.food.tasty.video.model;

import java.io.Serializable;

/**
 * One image of a post.
 */
public class Attachment implements Serializable {
    private int height;
    private int width;
    private String url;

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
