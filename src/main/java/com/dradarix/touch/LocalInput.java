/*
 * Not yet written (issue 9): local input injection; warmUp does nothing yet.
 */
package com.dradarix.touch;

public final class LocalInput {
    private LocalInput() {}

    public static void warmUp() {}
}
