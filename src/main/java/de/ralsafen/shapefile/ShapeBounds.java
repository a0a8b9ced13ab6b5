/*
 * Latitude/longitude bounding box in degrees; every field defaults to zero.
 */
package de.ralsafen.shapefile;

public class ShapeBounds 
{
	public double maxLatitude = 0;	// norden
	public double minLatitude = 0;	// sueden
	public double maxLongitude = 0;	// osten
	public double minLongitude = 0;	// westen
}
