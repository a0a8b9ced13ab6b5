/*
 * Integer shape-type codes as they are read from shapefile headers and records, plus a lookup that
 * turns a code into a readable name for messages.
 */
package de.ralsafen.shapefile;

public class ShapeTypes {
	public static final int kShapeTypeNull = 0;
	public static final int kShapeTypePoint = 1;
	public static final int kShapeTypePolyline = 3;
	public static final int kShapeTypePolygon = 5;
	public static final int kShapeTypeMulti = 8;
	public static final int kShapeTypePointZ = 11;
	public static final int kShapeTypePolylineZ = 13;
	public static final int kShapeTypePolygonZ = 15;
	public static final int kShapeTypeMultiZ = 18;
	public static final int kShapeTypePointM = 21;
	public static final int kShapeTypePolylineM = 23;
	public static final int kShapeTypePolygonM = 25;
	public static final int kShapeTypeMultiM = 28;
	public static final int kShapeTypeMultiPatch = 31;
	/**
	 * Not matched by the switch below, so it is reported as "unknown".
	 */
	public static final int kShapeTypeUnknown = -1;

	/**
	 * Maps each listed code to its name. Any other value, such as -1 or the unused codes 2 and 4,
	 * falls through to "unknown". Shapefile uses it to report a file type it will not parse.
	 */
	static String shapefileTypeAsString(int shapefileType) {
		switch (shapefileType)
		{
			case kShapeTypeNull:
				return "Null Shape";

			case kShapeTypePoint:
				return "Point";

			case kShapeTypePolyline:
				return "PolyLine";

			case kShapeTypePolygon:
				return "Polygon";

			// Code 8 is reported as "MultiPoint" even though the constant is named
			// kShapeTypeMulti.
			case kShapeTypeMulti:
				return "MultiPoint";

			case kShapeTypePointZ:
				return "PointZ";

			case kShapeTypePolylineZ:
				return "PolyLineZ";

			case kShapeTypePolygonZ:
				return "PolygonZ";

			case kShapeTypeMultiZ:
				return "MultiPointZ";

			case kShapeTypePointM:
				return "PointM";

			case kShapeTypePolylineM:
				return "PolyLineM";

			case kShapeTypePolygonM:
				return "PolygonM";

			case kShapeTypeMultiM:
				return "MultiPointM";

			case kShapeTypeMultiPatch:
				return "MultiPatch";

		}

		return "unknown";
	}

}
