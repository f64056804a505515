/*
 * Holds only static tables. offsets indexes the clips inside Letter.data, and the drawable arrays
 * list the animation and background resources that games and result pages choose from. For row r
 * and letter k (A is 0), a clip starts at offsets[26 * r + k] and ends at offsets[26 * r + k + 1].
 * For example, C as a word's last letter (row 1) runs from entry 28 to entry 29.
 */
package app.util;

import com.nordetor.mjxxyytbx.R;

/**
 * Tables of the spelling clips and of the pictures that games and result pages pick from.
 */
public class LetterOffsets {
    /**
     * Byte offsets of the letter clips in Letter.data (the app asset that the launcher copies to
     * MainApp.filesPath). Four rows of 26 clips, A to Z: row 0 a letter inside a word, row 1 the
     * word's last letter (both for the ivAudio1 speaker), rows 2 and 3 the same in the other
     * accent. A clip ends where the next begins, so the last entry is the file's length. The
     * clips are MP3 frames, so joined clips play as one file. The shipped clips are placeholder
     * tones, one pitch per letter.
     */
    public static final int[] offsets = {
            0, 288, 576, 864, 1152, 1440, 1728, 2016, 2304, 2592, 2880, 3168, 3456,
            3744, 4032, 4320, 4608, 4896, 5184, 5472, 5760, 6048, 6336, 6624, 6912, 7200,
            7488, 7848, 8208, 8568, 8928, 9288, 9648, 10008, 10368, 10728, 11088, 11448, 11808,
            12168, 12528, 12888, 13248, 13608, 13968, 14328, 14688, 15048, 15408, 15768, 16128, 16488,
            16848, 17136, 17424, 17712, 18000, 18288, 18576, 18864, 19152, 19440, 19728, 20016, 20304,
            20592, 20880, 21168, 21456, 21744, 22032, 22320, 22608, 22896, 23184, 23472, 23760, 24048,
            24336, 24696, 25056, 25416, 25776, 26136, 26496, 26856, 27216, 27576, 27936, 28296, 28656,
            29016, 29376, 29736, 30096, 30456, 30816, 31176, 31536, 31896, 32256, 32616, 32976, 33336,
            33696
    };

    /** Animations of a won or passed round, and of a lost or failed one. */
    public static final int[] winGifs = {R.drawable.animate_pass, R.drawable.animate_win};
    /**
     * Both arrays have two entries, so their valid indexes are 0 and 1.
     */
    public static final int[] loseGifs = {R.drawable.animate_fail, R.drawable.animate_lose};

    /** Backgrounds of the picture-book word game. */
    public static final int[] backgrounds = {R.drawable.bg_game_1, R.drawable.bg_game_2, R.drawable.bg_game_3};
}
