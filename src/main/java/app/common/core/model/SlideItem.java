/*
 * Plain holder of one slide: its image name and URL and the video time in ms it appears at.
 */
package app.common.core.model;

/**
 * A slide of a lesson video: its image, shown from timeMs on.
 */
public class SlideItem {
    public String imageName, imageUrl;
    public int timeMs;
}
