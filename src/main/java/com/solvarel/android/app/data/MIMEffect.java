/*
 * Lists the effect choices: none, flicker, pulse, rainbow and color change.
 */
package com.solvarel.android.app.data;

public enum MIMEffect {
    None,
    Flicker,
    Pulse,
    Rainbow,
    ColorChange
}
