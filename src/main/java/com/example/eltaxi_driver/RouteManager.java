/*
 * Turns a list of points into one two-point Polyline for each consecutive pair, colouring them
 * from four resource colours in turn. It keeps the lines it added, so the next call can take
 * exactly those off the shared MapView before adding the new set. Markers and any other overlays
 * on the map are never removed here, and the redraw is requested once all new lines are in place.
 */
package com.example.eltaxi_driver;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a trip's route on the map: one line from each point to the next, in the route colours in
 * turn. A new route replaces the one drawn before.
 */
public class RouteManager {
    private final MapView mapView;
    private final int[] colors;
    /**
     * The lines added by the last showRoute call. Removing just these from the overlays leaves
     * everything else on the map where it was.
     */
    private final List<Polyline> lines = new ArrayList<>();

    public RouteManager(MapView mapView, Context context) {
        this.mapView = mapView;
        this.colors = new int[]{
                ContextCompat.getColor(context, R.color.route_color_1),
                ContextCompat.getColor(context, R.color.route_color_2),
                ContextCompat.getColor(context, R.color.route_color_3),
                ContextCompat.getColor(context, R.color.route_color_4)};
    }

    public void showRoute(List<GeoPoint> points) {
        mapView.getOverlays().removeAll(lines);
        lines.clear();
        // With fewer than two points the loop never runs, so the old route is cleared and nothing
        // new is drawn. Five points give four segments coloured 1, 2, 3 and 4; a sixth point's
        // segment wraps back to colour 1 through the modulo.
        for (int i = 0; i + 1 < points.size(); i++) {
            Polyline line = new Polyline(mapView);
            line.setPoints(Arrays.asList(points.get(i), points.get(i + 1)));
            line.getOutlinePaint().setColor(colors[i % colors.length]);
            line.getOutlinePaint().setStrokeWidth(10f);
            lines.add(line);
        }
        // Under the markers, so that they stay visible on the route.
        mapView.getOverlays().addAll(0, lines);
        mapView.invalidate();
    }
}
