// Stand-in for the app's own backend server (not the real service): the geocoding behind
// /search/geocoder, /search/getsuggest and /search/place. "lat,lng" text is parsed for real; address
// text is matched against the small gazetteer file shipped next to this source (stubs/gazetteer.tsv,
// a stand-in, not a geocoding database) and the user's own synced sites.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Geo {
    static final class Place {
        long id; String name, add; double lat, lng;
    }

    private static final Pattern LATLNG = Pattern.compile("^\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)\\s*$");
    final List<Place> places = new ArrayList<>();

    Geo() {
        Path f = locate();
        if (f == null) { System.err.println("BackendStub: gazetteer.tsv not found; address search finds only stored sites"); return; }
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] c = line.split("\t");
                if (c.length < 5) continue;
                Place p = new Place();
                p.id = Long.parseLong(c[0].trim()); p.name = c[1].trim(); p.add = c[2].trim();
                p.lat = Double.parseDouble(c[3].trim()); p.lng = Double.parseDouble(c[4].trim());
                places.add(p);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("BackendStub: cannot read " + f + ": " + e);
        }
    }

    /** System property stubs.gazetteer, else stubs/gazetteer.tsv or gazetteer.tsv under the working directory. */
    private static Path locate() {
        String prop = System.getProperty("stubs.gazetteer");
        for (String s : new String[] {prop, "stubs/gazetteer.tsv", "gazetteer.tsv", "main/stubs/gazetteer.tsv"})
            if (s != null && Files.isReadable(Paths.get(s))) return Paths.get(s);
        return null;
    }

    /** Parses "lat,lng"; null when the text is not a coordinate pair. */
    static double[] parseLatLng(String text) {
        Matcher m = text == null ? null : LATLNG.matcher(text);
        if (m == null || !m.matches()) return null;
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    static boolean inRange(double lat, double lng) { return Math.abs(lat) <= 90 && Math.abs(lng) <= 180; }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : places)
            if (best == null || meters(lat, lng, p.lat, p.lng) < meters(lat, lng, best.lat, best.lng)) best = p;
        return best;
    }

    Place byId(long id) {
        for (Place p : places) if (p.id == id) return p;
        return null;
    }

    static Map<String, Object> result(Place p) {
        return Json.obj("lat", p.lat, "lng", p.lng, "pid", p.id, "nid", p.id, "sourceType", 0L, "nm", p.name, "add", p.add);
    }

    /** A reverse-geocoded result for a coordinate pair. */
    Map<String, Object> reverse(double lat, double lng) {
        String c = String.format(Locale.US, "%.6f, %.6f", lat, lng);
        Place n = nearest(lat, lng);
        String add = n == null ? c : String.format(Locale.US, "%s (%.1f km from %s)", c, meters(lat, lng, n.lat, n.lng) / 1000, n.name);
        return Json.obj("lat", lat, "lng", lng, "sourceType", 0L, "nm", c, "add", add);
    }

    private static List<String> tokens(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String t : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!t.isEmpty()) l.add(t);
        return l;
    }

    /** Share of query tokens that start a token of the candidate, plus 0.5 when the candidate's whole name is in the query. */
    private static double score(List<String> q, String name, String add) {
        if (q.isEmpty()) return 0;
        Set<String> hay = new HashSet<>(tokens(name + " " + add));
        int hit = 0;
        for (String t : q) for (String h : hay) if (h.startsWith(t)) { hit++; break; }
        double s = (double) hit / q.size();
        String n = String.join(" ", tokens(name));
        if (!n.isEmpty() && (" " + String.join(" ", q) + " ").contains(" " + n + " ")) s += 0.5;
        return s >= 0.5 ? s : 0;
    }

    /**
     * Text search over the gazetteer and the user's sites (sourceType 2, +0.5 bonus), best first; ties
     * are broken by distance to {@code center} when given.
     */
    List<Map<String, Object>> search(String text, List<Map<String, Object>> sites, double[] center, int limit) {
        List<String> q = tokens(text);
        List<Object[]> hits = new ArrayList<>();
        for (Map<String, Object> s : sites) {
            double lat = Json.num(s, "lat", 0), lng = Json.num(s, "lng", 0);
            double sc = score(q, Json.str(s, "nm"), Json.str(s, "add"));
            if (sc > 0 && lat != 0 && lng != 0) {
                Map<String, Object> r = Json.obj("lat", lat, "lng", lng, "sourceType", 2L, "nm", Json.str(s, "nm"), "add", Json.str(s, "add"));
                for (String k : new String[] {"nid", "phn", "email"}) if (s.get(k) != null) r.put(k, s.get(k));
                hits.add(new Object[] {sc + 0.5, r});
            }
        }
        for (Place p : places) {
            double sc = score(q, p.name, p.add);
            if (sc > 0) hits.add(new Object[] {sc, result(p)});
        }
        Comparator<Object[]> byScore = Comparator.comparingDouble(o -> -(double) o[0]);
        if (center != null)
            byScore = byScore.thenComparingDouble(o -> {
                Map<String, Object> r = Json.map(o[1]);
                return meters(center[0], center[1], Json.num(r, "lat", 0), Json.num(r, "lng", 0));
            });
        hits.sort(byScore);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] h : hits) if (out.size() < limit) out.add(Json.map(h[1]));
        return out;
    }
}
