package de.ralsafen.adlconnect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import de.ralsafen.shapefile.ShapeBounds;
import de.ralsafen.shapefile.Shapefile;
import java.util.ArrayList;

public class MovingMapView extends View {
    /**
     * Pixels per degree of longitude, shared by all instances.
     */
    static double mapScale = 75.0;
    static double mapCenterLatitude = 50.0;
    static double mapCenterLongitude = 10.0;

    public static ArrayList<RadarPatch> radarPatches = new ArrayList<>();
    public static ArrayList<IRPatch> irPatches = new ArrayList<>();
    static ArrayList<String> warnings = new ArrayList<>();

    Paint paint = new Paint();

    int getMapSrcX() {
        // In landscape, bit 0 of ahrsState with AHRS display on gives the left 40% of the width to
        // the AHRS panel.
        return (MainActivity.mapDisplayAHRS && (MainActivity.ahrsState & 1) != 0) && getHeight() <= getWidth() ? (int)(getWidth() * 0.4) : 0;
    }
    int getMapSrcY() {
        // In portrait, the same condition gives the top 35% of the height to the AHRS panel.
        return (MainActivity.mapDisplayAHRS && (MainActivity.ahrsState & 1) == 1) && getHeight() > getWidth() ? (int)(getHeight() * 0.35) : 0;
    }
    int getMapWidth() {
        return MainActivity.mapDisplayFPLList ? getWidth() - getMapSrcX() : getWidth() - getMapSrcX();
    }
    int getMapHeight() {
        // Each warning line takes 24 dp off the bottom of the map.
        return (int)(getHeight() - getMapSrcY() - (warnings.size() * 24 * MainActivity.DP));
    }

    void drawWindSymbol(Canvas canvas, double lat, double lon, int dir, int knots) {
        int WIND_LENGTH = 40; // DPs
        int LINE_WIDTH = 2; // DPs
        int FLAG_WIDTH = 18; // DPs

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((int)(LINE_WIDTH * MainActivity.DP));
        int y = (int)coords2DisplayY(lat, lon, getMapHeight());
        int x = (int)coords2DisplayX(lat, lon, getMapWidth());
        // A negative x is retried 360 degrees east, so symbols past the antimeridian still show.
        if (x < 0) {
            x = (int)coords2DisplayX(lat, lon + 360.0, getMapWidth());
        }
        // Save only the matrix (flag 1), then rotate around the symbol's origin
        canvas.save(1);
        
        canvas.translate(x, y);
        // Adding 180 points the shaft from the symbol's origin away from the direction given by
        // dir.
        canvas.rotate(dir + 180);
        canvas.translate(-x, -y);
        canvas.drawLine(x, y, x, y + (int)(WIND_LENGTH * MainActivity.DP), paint);
        int yn = y + (int)(WIND_LENGTH * MainActivity.DP);
        // Below 10 knots there is no long barb, so the single short barb moves 5 dp in from the
        // tail end.
        if (knots < 10) {
            yn -=  (int)(5 * MainActivity.DP);
        }
        // Each 50 knots adds a filled flag. Flags are spaced 12 dp apart, and the barbs after the
        // last one start 16 dp further in. For example, 65 knots gives one flag, one long barb and
        // one short barb.
        while (knots >= 50) {
            Path path = new Path();
            path.moveTo(x, yn);
            path.lineTo(x - (int)(FLAG_WIDTH * MainActivity.DP), yn - (int)(FLAG_WIDTH / 3 * MainActivity.DP));
            path.lineTo(x, yn - (int)(FLAG_WIDTH * 2 / 3 * MainActivity.DP));
            paint.setStrokeWidth(0);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth((int)(LINE_WIDTH * MainActivity.DP));
            paint.setStyle(Paint.Style.STROKE);
            knots -= 50;
            if (knots >= 50) {
                yn -= (int)(12 * MainActivity.DP);
            } else {
                yn -= (int)(16 * MainActivity.DP);
            }
        }
        while (knots >= 10) {
            canvas.drawLine(x, yn, x - (int)(FLAG_WIDTH * MainActivity.DP), yn + (int)(FLAG_WIDTH / 3 * MainActivity.DP), paint);
            yn -= (int)(5 * MainActivity.DP);
            knots -= 10;
        }
        while (knots >= 5) {
            canvas.drawLine(x, yn, x - (int)(FLAG_WIDTH / 2 * MainActivity.DP), yn + (int)(FLAG_WIDTH / 6 * MainActivity.DP), paint);
            yn -= (int)(5 * MainActivity.DP);
            knots -= 5;
        }
        canvas.restore();
    }

    void drawGreatCircleRecursive(Canvas canvas, int convertColor, double keepLat0, double keepLon0, double keepLat1, double keepLon1) {
        // Segments are halved at their great-circle midpoint until GreatCircleMath.distance is
        // below 180. Each short piece is then drawn as a straight line.
        if (GreatCircleMath.distance(keepLat0, keepLon0, keepLat1, keepLon1) < 180.0) {
            double line0Lat = keepLat0;
            double line0Lon = keepLon0;
            double line1Lat = keepLat1;
            double line1Lon = keepLon1;
            // When the longitudes differ by more than 180, the smaller one is moved up by 360. The
            // line then crosses the antimeridian instead of running the long way around the map.
            if (Math.abs(line0Lon - line1Lon) > 180.0) {
                if (line0Lon < line1Lon) {
                    line0Lon += 360;
                } else {
                    line1Lon += 360;
                }
            }
            int x0 = (int)Math.round(coords2DisplayX(line0Lat, line0Lon, getMapWidth()));
            int y0 = (int)Math.round(coords2DisplayY(line0Lat, line0Lon, getMapHeight()));
            int x1 = (int)Math.round(coords2DisplayX(line1Lat, line1Lon, getMapWidth()));
            int y1 = (int)Math.round(coords2DisplayY(line1Lat, line1Lon, getMapHeight()));
            // If both ends fall left of the screen, the copy shifted by 360 degrees is drawn
            // instead.
            if (x0 < 0 && x1 < 0) {
                x0 = (int)Math.round(coords2DisplayX(line0Lat, line0Lon + 360.0, getMapWidth()));
                x1 = (int)Math.round(coords2DisplayX(line1Lat, line1Lon + 360.0, getMapWidth()));
            }
            Path path = new Path();
            path.moveTo(x0, y0);
            path.lineTo(x1, y1);
            // Only the stroke width is restored. The color, style and path effect set here stay on
            // the shared paint.
            float lastStrokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth((int)(4 * MainActivity.DP));
            paint.setPathEffect(null);
            paint.setColor(convertColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStrokeWidth(lastStrokeWidth);
        } else {
            double nextLat = GreatCircleMath.midpointLatitude(keepLat0, keepLon0, keepLat1, keepLon1);
            double nextLon = GreatCircleMath.midpointLongitude(keepLat0, keepLon0, keepLat1, keepLon1);
            drawGreatCircleRecursive(canvas, convertColor, keepLat0, keepLon0, nextLat, nextLon);
            drawGreatCircleRecursive(canvas, convertColor, nextLat, nextLon, keepLat1, keepLon1);
        }
    }

    void drawShapefilePolylineFilled(Canvas canvas, Shapefile shapefile, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, int[] box) {
        for (int k = 0; k <= 1; k++) {
            for (int i = 0; i < shapefile.polygonesArray.size(); i++) {
                ShapeBounds bounds = shapefile.polygonesBoundsArray.get(i);
                // Pass k=1 redraws each shape shifted by 360 degrees of longitude, and only when
                // the view reaches past 180 east, so shapes just across the antimeridian still
                // appear. The bounds test is shifted the same way.
                if ((k == 0 || maxLongitude > 180.0)
                        && maxLatitude >= bounds.minLatitude && minLatitude <= bounds.maxLatitude
                        && maxLongitude >= bounds.minLongitude + (k == 0 ? 0 : 360)
                        && minLongitude <= bounds.maxLongitude + (k == 0 ? 0 : 360)) {
                    Path path = new Path();
                    int lastX = 0;
                    int lastY = 0;
                    float[] polygonePoints = shapefile.polygonesArray.get(i);
                    final int pointCount = polygonePoints.length / 2;
                    for (int j = 0; j < pointCount; j++) {
                        double latitude = polygonePoints[j*2 + 0];
                        double longitude = polygonePoints[j*2 + 1] + (k == 0 ? 0 : 360);
                        // Mercator y grows without limit toward the poles, and at exactly ±90 it
                        // divides by zero, so latitudes are clamped to ±89.9 first.
                        latitude = Math.min(89.9, Math.max(-89.9, latitude));
                        int x = (int)coords2DisplayX(latitude, longitude, getMapWidth());
                        int y = (int)coords2DisplayY(latitude, longitude, getMapHeight());
                        if (j == 0) {
                            // The path starts at the first point only if that point lies inside
                            // the box. Otherwise it starts at the first segment end returned by
                            // intersectBox.
                            if (isPointInBox(x, y, box))
                                path.moveTo(x, y);
                            lastX = x;
                            lastY = y;
                        } else {
                            int[] cb = intersectBox(lastX, lastY, x, y, box);
                            if (path.isEmpty())
                                path.moveTo(cb[0], cb[1]);
                            else
                                path.lineTo(cb[0], cb[1]);
                            path.lineTo(cb[2], cb[3]);
                            lastX = x;
                            lastY = y;
                        }
                    }
                    // The ring is closed for filling. The stroke variant leaves it open.
                    path.close();
                    paint.setStrokeWidth(0);
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    void drawShapefilePolylineStroke(Canvas canvas, Shapefile shapefile, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, int[] box) {
        for (int k = 0; k <= 1; k++) {
            for (int i = 0; i < shapefile.polygonesArray.size(); i++) {
                ShapeBounds bounds = shapefile.polygonesBoundsArray.get(i);
                if ((k == 0 || maxLongitude > 180.0)
                        && maxLatitude >= bounds.minLatitude && minLatitude <= bounds.maxLatitude
                        && maxLongitude >= bounds.minLongitude + (k == 0 ? 0 : 360)
                        && minLongitude <= bounds.maxLongitude + (k == 0 ? 0 : 360)) {
                    Path path = new Path();
                    int lastX = 0;
                    int lastY = 0;
                    float[] polygonePoints = shapefile.polygonesArray.get(i);
                    final int pointCount = polygonePoints.length / 2;
                    for (int j = 0; j < pointCount; j++) {
                        double latitude = polygonePoints[j*2 + 0];
                        double longitude = polygonePoints[j*2 + 1] + (k == 0 ? 0 : 360);
                        latitude = Math.min(89.9, Math.max(-89.9, latitude));
                        int x = (int)coords2DisplayX(latitude, longitude, getMapWidth());
                        int y = (int)coords2DisplayY(latitude, longitude, getMapHeight());
                        if (j == 0) {
                            if (isPointInBox(x, y, box))
                                path.moveTo(x, y);
                            lastX = x;
                            lastY = y;
                        } else {
                            int[] cb = intersectBox(lastX, lastY, x, y, box);
                            if (path.isEmpty())
                                path.moveTo(cb[0], cb[1]);
                            else
                                path.lineTo(cb[0], cb[1]);
                            path.lineTo(cb[2], cb[3]);
                            lastX = x;
                            lastY = y;
                        }
                    }
                    paint.setPathEffect(null);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                }
            }
        }
    }

    double coords2DisplayX(double lat, double lon, int width) {
        // mapScale is in pixels per degree. For example, with scale 75, centre longitude 10,
        // longitude 11 and width 800, the result is 400 + 75 = 475. width / 2 is integer division.
        double x = mapScale * (lon - mapCenterLongitude);
        double y = mapScale * (mercatorCoords2Y(mapCenterLatitude) - mercatorCoords2Y(lat));
        return Math.round(width / 2 + x);
    }
    double coords2DisplayY(double lat, double lon, int height) {
        double x = mapScale * (lon - mapCenterLongitude);
        double y = mapScale * (mercatorCoords2Y(mapCenterLatitude) - mercatorCoords2Y(lat));
        return Math.round(height / 2 + y);
    }

    double mercatorCoords2Y(double lat) {
        // Mercator y = 0.5 * ln((1 + sin(phi)) / (1 - sin(phi))), returned in degrees
        double ans = 1.0 + Math.sin(Math.toRadians(lat));
        ans = Math.log(ans / (1.0 - Math.sin(Math.toRadians(lat))));
        return Math.toDegrees(0.5 * ans);
    }

    double display2CoordsLatitude(int y, int heightMap) {
        double ans = y;
        ans -= heightMap / 2;
        ans = ans / mapScale;
        ans = mercatorCoords2Y(mapCenterLatitude) - ans;
        // This inverts coords2DisplayY, using the same integer half height.
        return mercatorY2Coords(ans);
    }
    double display2CoordsLongitude(int x, int widthMap) {
        double ans = x;
        ans -= widthMap / 2;
        ans = ans / mapScale + mapCenterLongitude;
        return ans;
    }
    // Reverse of mercatorCoords2Y
    double mercatorY2Coords(double y) {
        double ans = Math.toRadians(y);
        ans = Math.atan(Math.pow(2.7182818284, ans));
        return Math.toDegrees(2 * ans - Math.PI / 2);
    }
    double mapMercator2Latitude(int leftTopLat, double y, double zoomFactor) {
        return mercatorY2Coords(mercatorCoords2Y(leftTopLat) - y / zoomFactor);
    }
    double mapMercator2Longitude(int leftTopLon, double x, double zoomFactor) {
        return leftTopLon + x / zoomFactor;
    }
    /**
     * The result is in map pixels below the top edge at leftTopLat. zoomFactor is pixels per
     * Mercator degree.
     */
    double latitude2MapMercator(int leftTopLat, double latitude, double zoomFactor) {
        return (mercatorCoords2Y(leftTopLat) - mercatorCoords2Y(latitude)) * zoomFactor;
    }
    double longitude2MapMercator(int leftTopLon, double longitude, double zoomFactor) {
        return (longitude - leftTopLon) * zoomFactor;
    }

    Bitmap radarGetPatchBGAsImage(int radarNr) {
        RadarPatch patch = radarPatches.get(radarNr);
        int factor = 1;
        // Patches wider than 1024 are sampled every 4th pixel, and those wider than 512 every 2nd.
        // For example, a width of 1500 gives a 375-pixel-wide bitmap.
        if (patch.width > 512*2)
            factor = 4;
        else if (patch.width > 512)
            factor = 2;
        // Background only: values are clamped to the first two colors
        Bitmap ans = Bitmap.createBitmap(patch.width / factor, patch.height / factor, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < patch.height / factor; y++)
            for (int x = 0; x < patch.width / factor; x++)
                ans.setPixel(x, y, Style.radarColors[Math.min(1, patch.decoded[x*factor + y*factor*patch.width])]);
        return ans;
    }
    Bitmap radarGetPatchFGAsImage(int radarNr) {
        Bitmap ans;
        RadarPatch patch = radarPatches.get(radarNr);
        // Halving happens only on low-performance devices and only for patches taller than 600
        // rows.
        if (MainActivity.isLowPerformance() && patch.height > 600) {
            // Only every second pixel
            ans = Bitmap.createBitmap(patch.width / 2, patch.height / 2, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height / 2; y++)
                for (int x = 0; x < patch.width / 2; x++) {
                    byte value = patch.decoded[y*2*patch.width + x*2];
                    // Values below 2 belong to the background image and are left transparent here.
                    if (value >= 2)
                        ans.setPixel(x, y, Style.radarColors[value]);
                    else
                        ans.setPixel(x, y, Color.TRANSPARENT);
                }
        } else {
            // Show all
            ans = Bitmap.createBitmap(patch.width, patch.height, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height; y++)
                for (int x = 0; x < patch.width; x++) {
                    byte value = patch.decoded[y * patch.width + x];
                    if (value >= 2)
                        ans.setPixel(x, y, Style.radarColors[value]);
                    else
                        ans.setPixel(x, y, Color.TRANSPARENT);
                }
        }
        return ans;
    }

    Bitmap irGetPatchAsImage(int irNr) {
        IRPatch patch = irPatches.get(irNr);
        int factor = 1;
        // Low-performance devices divide by 4 above 1024 and by 2 above 512. Other devices divide
        // by 2 only above 1024.
        if (MainActivity.isLowPerformance() && patch.width > 1024)
            factor = 4;
        else if (MainActivity.isLowPerformance() && patch.width > 512)
            factor = 2;
        else if (patch.width > 1024)
            factor = 2;
        Bitmap ans = Bitmap.createBitmap(patch.width / factor, patch.height / factor, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < patch.height / factor; y++)
                for (int x = 0; x < patch.width / factor; x++) {
                    byte value = patch.decoded[x*factor + y*factor*patch.width];
                    // Zero values are skipped, so those pixels keep the new bitmap's initial
                    // value.
                    if (value > 0)
                        ans.setPixel(x, y, Style.irColors[value]);
                }
        return ans;
    }

    // Draws a white border around the non-transparent areas of the image
    static Bitmap irMarkPatchBorders(Bitmap bitmap_orig) {
        int irw = bitmap_orig.getWidth();
        int irh = bitmap_orig.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(irw, irh, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < irh; y++)
            for (int x = 0; x < irw; x++) {
                int pixel = bitmap_orig.getPixel(x, y);
                // Filled pixels on the image edge are whitened because no empty neighbour exists
                // there to carry the outline.
                if (x == 0 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (x == irw - 1 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (y == 0 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (y == irh - 1 && pixel != 0)
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (pixel == 0 &&
                        ((x < irw - 1 && bitmap_orig.getPixel(x + 1, y) != 0) ||
                        (x > 0 && bitmap_orig.getPixel(x - 1, y) != 0) ||
                        (y < irh - 1 && bitmap_orig.getPixel(x, y + 1) != 0) ||
                        (y > 0 && bitmap_orig.getPixel(x, y - 1) != 0)))
                    bitmap.setPixel(x, y, Color.WHITE);
                else if (pixel != 0)
                    bitmap.setPixel(x, y, pixel);
            }
        return bitmap;
    }

}
