/*
 * Plain holder of one option: its text, translation, whether it is right and whether it was
 * picked.
 */
package app.common.core.model;

/**
 * An answer option of a phonetic exercise.
 */
public class OptionItem {
    public String text, translation;
    public boolean correct, selected;
}
