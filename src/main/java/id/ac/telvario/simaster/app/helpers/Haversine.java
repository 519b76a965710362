/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the haversine formula; the result is in the unit of EARTH_RADIUS, which is kilometres for 6371.
 */
package id.ac.telvario.simaster.app.helpers;

public class Haversine {

    private static final int EARTH_RADIUS = 6371;

    public static double distance(double startLat, double startLong,
                                  double endLat, double endLong) {

        double dLat  = Math.toRadians((endLat - startLat));
        double dLong = Math.toRadians((endLong - startLong));

        startLat = Math.toRadians(startLat);
        endLat   = Math.toRadians(endLat);

        // a is the squared half-chord between the points, from 0 (same point) to 1 (antipodes),
        // and c turns it into the central angle in radians.
        double a = haversin(dLat) + Math.cos(startLat) * Math.cos(endLat) * haversin(dLong);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS * c;
    }

    public static double haversin(double val) {
        return Math.pow(Math.sin(val / 2), 2);
    }
}
