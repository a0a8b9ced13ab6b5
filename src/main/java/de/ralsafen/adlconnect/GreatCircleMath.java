/*
 * Spherical-earth navigation helpers that take degrees and return nautical miles or degrees.
 * distance, using the haversine formula, and initialBearing are the building blocks.
 * crossTrackDistance and alongTrackDistance derive a point's sideways offset from, and its
 * progress along, the great circle through two points. alongTrackCheck combines the two to test
 * whether a point lies within a margin of a segment. The midpoint and bearing-and-distance methods
 * each work out a full position but return only one coordinate, so a caller needing both calls the
 * pair.
 */
package de.ralsafen.adlconnect;

public class GreatCircleMath {

	/**
	 * Signed distance of point 3 from the great circle through points 1 and 2: positive when 3
	 * lies clockwise of the 1→2 bearing, that is, to the right.
	 */
	static double crossTrackDistance(double lat1, double lon1, double lat2,
			double lon2, double lat3, double lon3) {

		double d13 = distance(lat1, lon1, lat3, lon3);

		double brng13 = initialBearing(lat1, lon1, lat3, lon3);

		double brng12 = initialBearing(lat1, lon1, lat2, lon2);

		return Math.asin(Math.sin(d13 / R)
				* Math.sin(Math.toRadians(brng13 - brng12)))
				* R;
	}

	static boolean alongTrackCheck(double lat1, double lon1, double lat2,
			double lon2, double lat3, double lon3, double limit) {

		double dXt = crossTrackDistance(lat1, lon1, lat2, lon2, lat3, lon3);

		// Rejects points too far off to either side before the along-track test runs.
		if (dXt < -limit || dXt > limit)
			return false;

		double atds = alongTrackDistanceSigned(lat1, lon1, lat2, lon2, lat3,
				lon3);

		// Accepts points up to limit behind point 1 or beyond point 2, so the corridor is the
		// segment extended by limit at both ends.
		return atds > -limit && atds < distance(lat1, lon1, lat2, lon2) + limit;
	}

	static double alongTrackDistanceSigned(double lat1, double lon1,
			double lat2, double lon2, double lat3, double lon3) {

		double d12 = distance(lat1, lon1, lat2, lon2);

		double atd1 = alongTrackDistance(lat1, lon1, lat2, lon2, lat3, lon3);
		double atd2 = alongTrackDistance(lat2, lon2, lat1, lon1, lat3, lon3);

		// If the point projects between the ends, or lies nearer point 2's side, the distance
		// stays positive; otherwise the point lies behind point 1 and the distance is negated.
		return atd1 <= d12 && atd2 <= d12 || atd1 > atd2 ? atd1 : -atd1;
	}

	static double alongTrackDistance(double lat1, double lon1, double lat2,
			double lon2, double lat3, double lon3) {

		double d13 = distance(lat1, lon1, lat3, lon3);

		double dXt = crossTrackDistance(lat1, lon1, lat2, lon2, lat3, lon3);

		// acos keeps the result non-negative, so this alone cannot tell behind from ahead;
		// alongTrackDistanceSigned adds that distinction.
		return Math.acos(Math.cos(d13 / R) / Math.cos(dXt / R)) * R;
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;

		// Haversine form; with this radius one degree of arc, for example (0,0) to (0,1), comes to
		// about 60 nautical miles.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1)
				* Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return R * c;
	}

	static double initialBearing(double lat1, double lon1, double lat2,
			double lon2) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		double dLat = lat2 - lat1;
		double dLon = lon2 - lon1;

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		// atan2 gives a bearing clockwise from north in the range (-180, 180], not normalised to
		// 0..360.
		return Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * Returns the latitude of the midpoint on the great circle between source
	 * and target point
	 * 
	 * @return latitude in degrees
	 */
	static double midpointLatitude(double lat1, double lon1, double lat2,
			double lon2) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2) - lon1;

		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		// The latitude comes from the sum of the two points' unit vectors, here built from Bx and
		// By.
		double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math
				.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));

		return Math.toDegrees(lat3);
	}

	/**
	 * Returns the longitude of the midpoint on the great circle between source
	 * and target point
	 * 
	 * @return longitude in degrees
	 */
	static double midpointLongitude(double lat1, double lon1, double lat2,
			double lon2) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2) - lon1;

		double Bx = Math.cos(lat2) * Math.cos(dLon);
		double By = Math.cos(lat2) * Math.sin(dLon);
		double lon3 = lon1
				+ Math.atan2(By, Math.cos(lat1) + Bx);

		return Math.toDegrees(lon3);
	}

	/**
	 * Returns the latitude of the point with distance d and bearing brng from
	 * a given point on the great circle
	 * 
	 * @return latitude in degrees
	 */
	static double pointWithBearingAndDistanceLatitude(double lat1, double lon1, double brng, double d) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		brng = Math.toRadians(brng);

		// d is in nautical miles, and d/R converts it to an angular distance in radians.
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / R)
				+ Math.cos(lat1) * Math.sin(d / R) * Math.cos(brng));
		double lon2 = lon1
				+ Math.atan2(Math.sin(brng) * Math.sin(d / R) * Math.cos(lat1),
						Math.cos(d / R) - Math.sin(lat1) * Math.sin(lat2));

		return Math.toDegrees(lat2);
	}

	/**
	 * Returns the longitude of the point with distance d and bearing brng from
	 * a given point on the great circle
	 * 
	 * @return longitude in degrees
	 */
	static double pointWithBearingAndDistanceLongitude(double lat1, double lon1, double brng, double d) {

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		brng = Math.toRadians(brng);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / R)
				+ Math.cos(lat1) * Math.sin(d / R) * Math.cos(brng));
		double lon2 = lon1
				+ Math.atan2(Math.sin(brng) * Math.sin(d / R) * Math.cos(lat1),
						Math.cos(d / R) - Math.sin(lat1) * Math.sin(lat2));

		return Math.toDegrees(lon2);
	}

	// earth radius in nautical miles
	static final double R = 3437.7467707849346;
}
