/*
 * Passes three bundled .shp resource streams to Util.getData in turn, then prints "done" if none
 * of the calls threw.
 */
package de.ralsafen.shapefile;

import de.ralsafen.adlconnect.Util;

public class UnitTest {
	
	public static void main(String args[]) throws Exception {
		Util.getData(UnitTest.class.getResourceAsStream("/de/ralsafen/shapefile/ne_110m_admin_0_countries_lakes.shp"));
		Util.getData(UnitTest.class.getResourceAsStream("/de/ralsafen/shapefile/ne_50m_admin_0_countries_lakes.shp"));
		Util.getData(UnitTest.class.getResourceAsStream("/de/ralsafen/shapefile/ne_10m_admin_0_countries_lakes.shp"));
		
		System.out.println("done");
	}
}
