/*
 * Holds a single method that always returns true, with no state.
 */
package net.lorratia.jidentitas;

public class Library {
    public boolean someLibraryMethod() {
        return true;
    }
}
