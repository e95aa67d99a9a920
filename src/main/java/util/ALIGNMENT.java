/*
 * Integer alignment constants; vertical values reuse 0 and 1 from horizontal.
 */
package util;

public interface ALIGNMENT {
    int Auto = 999;
    int Left = 0;
    int Right = 1;
    int Center = 2;

    int Top = 0;
    int Bottom = 1;
}
