/*
 * Plain holder of one shelf book: id, title, and its cover file and URL.
 */
package app.common.core.model;

/**
 * A picture book of the picture-book shelf.
 */
public class BookItem {
    public int id;
    public String title, coverFile, coverUrl;
}
