/*
 * Lists the LED colours as plain constants, with no reader codes.
 */
package raldemex.utils;

public enum LedColor {
    OFF, GREEN, ORANGE, RED
}
