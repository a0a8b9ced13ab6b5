/*
 * Takes all its members from MinimaBriefingV0 and adds none of its own.
 */
package de.ralsafen.adlconnect;

public class MinimaBriefingV1 extends MinimaBriefingV0 {
}
