/*
 * Plain data of one game unit with no logic; the three ints stay 0 until filled.
 */
package app.common.core.model;

/**
 * A unit of the games column: its index in the list, its id and whether it is open.
 */
public class GameItem {
    public int index, unitId, unlockState;
}
