/*
 * Mutable int holder that lets Database frame calls return their start and stop indices.
 */
package de.ralsafen.adlconnect;

public class IntRef {
   int v=0;
}
