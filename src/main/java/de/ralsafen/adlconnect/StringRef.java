/*
 * Mutable holder for one String, so a callee can replace the caller's value.
 */
package de.ralsafen.adlconnect;

public class StringRef {
		public String v;
		public StringRef(String _v) { v=_v; }
	}
