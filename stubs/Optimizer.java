// Stand-in for the app's own backend server (not the real service): the route computation behind the
// /opt/optimize WebSocket (SERVER.md §5). Straight-line (great-circle x 1.3 detour) distances with an
// assumed speed per travel mode, or the phone's own tmatrix segments where they match; nearest
// neighbour then 2-opt and single-stop moves on a schedule simulation that honours the start time,
// hard stop, round trip, first/final stop, manual order, time windows and service minutes.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Optimizer {
    static final double DETOUR = 1.3;
    private final int n;
    private final double[][] dist, time;      // metres / seconds, node 0 = start, node i+1 = stop i
    private final long[] svc;                 // service ms per stop
    private final long[][][] win;             // time windows per stop
    private final long t0, end;
    private final boolean roundTrip;
    private final int om;
    // results of the last simulate()
    long[] toa, tod; int[] t2d, t2i, vio; double[] d2d;
    double tdist, late, over; long finish; int drive, idle, rdist, rtime;

    private Optimizer(int n, double[][] dist, double[][] time, long[] svc, long[][][] win, long t0, long end, boolean rt, int om) {
        this.n = n; this.dist = dist; this.time = time; this.svc = svc; this.win = win;
        this.t0 = t0; this.end = end; this.roundTrip = rt; this.om = om;
        toa = new long[n]; tod = new long[n]; t2d = new int[n]; t2i = new int[n]; vio = new int[n]; d2d = new double[n];
    }

    /** Computes the reply for one AAROUTE; the map always has "code". */
    static Map<String, Object> run(Map<String, Object> route, double devLat, double devLng, Map<String, Object> tmatrix, int maxStops) {
        List<Map<String, Object>> stops = new ArrayList<>();
        for (Object o : Json.arr(route, "stps")) if (Json.map(o) != null) stops.add(Json.map(o));
        String mode = String.valueOf(route.getOrDefault("mode", "driving"));
        boolean walking = mode.equals("walking"), cycling = mode.equals("bicycling"), driving = !walking && !cycling;
        boolean noHighways = Json.arr(route, "avoids").contains("highways");
        double speed = walking ? 1.4 : cycling ? 4.2 : noHighways ? 11.1 : 13.9; // m/s
        int om = (int) Json.lng(route, "om", 2);
        if (mode.equals("shortest")) om = 1;

        double sLat = Json.num(route, "lat", 0), sLng = Json.num(route, "lon", 0);
        if (Json.bool(route, "idl") && (devLat != 0 || devLng != 0)) { sLat = devLat; sLng = devLng; }
        if (sLat == 0 && sLng == 0) return Json.obj("code", 206L);
        if (!Geo.inRange(sLat, sLng)) return Json.obj("code", 50001L);
        int n = stops.size();
        if (n > maxStops) return Json.obj("code", 405L);

        double[][] pt = new double[n + 1][];
        pt[0] = new double[] {sLat, sLng};
        long[] svc = new long[n];
        long[][][] win = new long[n][][];
        for (int i = 0; i < n; i++) {
            Map<String, Object> s = stops.get(i);
            double la = Json.num(s, "lat", 0), lo = Json.num(s, "lon", 0);
            double nla = Json.num(s, "navLat", 0), nlo = Json.num(s, "navLng", 0);
            if (driving && nla != 0 && nlo != 0) { la = nla; lo = nlo; }
            if (la == 0 && lo == 0) return Json.obj("code", 996L);
            if (!Geo.inRange(la, lo)) return Json.obj("code", 50001L);
            pt[i + 1] = new double[] {la, lo};
            double mins = Json.num(s, "est", Json.num(s, "dur", 0));
            svc[i] = Math.round(Math.max(0, mins) * 60000);
            List<Object> tw = Json.arr(s, "twr");
            win[i] = new long[tw.size()][];
            for (int k = 0; k < tw.size(); k++)
                win[i][k] = new long[] {Json.lng(Json.map(tw.get(k)), "tos", 0), Json.lng(Json.map(tw.get(k)), "toe", Long.MAX_VALUE)};
            Arrays.sort(win[i], (a, b) -> Long.compare(a[0], b[0]));
        }

        Map<String, double[]> seg = new HashMap<>(); // "dep|arr" -> {time s, dist m} from the phone
        for (Object o : Json.arr(tmatrix, "segments")) {
            Map<String, Object> g = Json.map(o);
            if (g != null && "OK".equals(Json.str(g, "stts")) && !Json.bool(g, "unreachable"))
                seg.put(Json.str(g, "dep") + "|" + Json.str(g, "arr"), new double[] {Json.num(g, "time", 0), Json.num(g, "dist", 0)});
        }
        double[][] dist = new double[n + 1][n + 1], time = new double[n + 1][n + 1];
        for (int a = 0; a <= n; a++)
            for (int b = 0; b <= n; b++) {
                if (a == b) continue;
                double[] m = seg.get(key(pt[a]) + "|" + key(pt[b]));
                dist[a][b] = m != null ? m[1] : Geo.meters(pt[a][0], pt[a][1], pt[b][0], pt[b][1]) * DETOUR;
                time[a][b] = m != null ? m[0] : dist[a][b] / speed;
            }

        long ssm = Json.lng(route, "ssm", 0), sem = Json.lng(route, "sem", 0);
        long t0 = ssm > 0 ? ssm : System.currentTimeMillis();
        long end = Json.bool(route, "ihstp") && sem > t0 ? sem : Long.MAX_VALUE;
        Optimizer op = new Optimizer(n, dist, time, svc, win, t0, end, Json.bool(route, "irt"), om);

        Integer[] bySeq = new Integer[n];
        for (int i = 0; i < n; i++) bySeq[i] = i;
        Arrays.sort(bySeq, (a, b) -> Long.compare(seqKey(stops.get(a)), seqKey(stops.get(b))));
        int[] given = Arrays.stream(bySeq).mapToInt(Integer::intValue).toArray();
        op.simulate(given);
        long gddist = Math.round(op.tdist), gdtime = op.drive;

        int[] order;
        if (Json.bool(route, "imo")) order = given;
        else {
            int first = indexOf(stops, Json.str(route, "prm")), last = indexOf(stops, Json.str(route, "fin"));
            if (last == first) last = -1;
            order = op.improve(op.nearest(first, last), first >= 0 ? 1 : 0, last >= 0 ? n - 1 : n);
        }
        op.simulate(order);

        Map<String, Object> out = new LinkedHashMap<>(route);
        out.remove("txn");
        List<Object> outStops = new ArrayList<>();
        StringBuilder poly = new StringBuilder();
        long[] prev = {0, 0};
        encode(poly, prev, pt[0]);
        for (int k = 0; k < n; k++) {
            int i = order[k];
            Map<String, Object> s = new LinkedHashMap<>(stops.get(i));
            s.remove("txn");
            s.put("seq", (long) (k + 1));
            s.put("toa", op.toa[k]); s.put("tod", op.tod[k]);
            s.put("t2d", (long) op.t2d[k]); s.put("t2i", (long) op.t2i[k]);
            s.put("d2d", (double) Math.round(op.d2d[k])); s.put("vio", (long) op.vio[k]);
            outStops.add(s);
            encode(poly, prev, pt[i + 1]);
        }
        if (op.roundTrip && n > 0) encode(poly, prev, pt[0]);
        out.put("stps", outStops);
        out.put("tdist", Math.round(op.tdist));
        out.put("ttime", (op.finish - t0) / 1000);
        out.put("t2d", (long) op.drive);
        out.put("t2i", (long) op.idle);
        out.put("rdist", (long) op.rdist);
        out.put("rtime", (long) op.rtime);
        out.put("vio", op.over > 0 ? 1L : 0L);
        out.put("poly", poly.toString());
        return Json.obj("code", 200L, "AAROUTE", out, "nhits", (long) n, "gddist", gddist, "gdtime", gdtime);
    }

    private static String key(double[] p) { return String.format(Locale.US, "%.4f,%.4f", p[0], p[1]); }

    private static long seqKey(Map<String, Object> s) {
        long q = Json.lng(s, "seq", 0);
        return q >= 1 && q < 1001 ? q : 100000;
    }

    private static int indexOf(List<Map<String, Object>> stops, String sid) {
        if (sid != null) for (int i = 0; i < stops.size(); i++) if (sid.equalsIgnoreCase(Json.str(stops.get(i), "sid"))) return i;
        return -1;
    }

    /** Nearest-neighbour order with the fixed first/last stops in place. */
    private int[] nearest(int first, int last) {
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        int k = 0, at = 0;
        if (first >= 0) { order[k++] = first; used[first] = true; at = first + 1; }
        if (last >= 0) used[last] = true;
        while (k < n - (last >= 0 ? 1 : 0)) {
            int best = -1;
            for (int i = 0; i < n; i++)
                if (!used[i] && (best < 0 || metric(at, i + 1) < metric(at, best + 1))) best = i;
            order[k++] = best; used[best] = true; at = best + 1;
        }
        if (last >= 0) order[k] = last;
        return order;
    }

    private double metric(int a, int b) { return om == 1 ? dist[a][b] : time[a][b]; }

    /** 2-opt reversals and single-stop moves within positions [lo, hi) while the simulated cost drops. */
    private int[] improve(int[] order, int lo, int hi) {
        double best = simulate(order);
        long deadline = System.currentTimeMillis() + 3000;
        boolean better = true;
        for (int pass = 0; better && pass < 100 && System.currentTimeMillis() < deadline; pass++) {
            better = false;
            for (int i = lo; i < hi - 1; i++)
                for (int j = i + 1; j < hi; j++) {
                    reverse(order, i, j);
                    double c = simulate(order);
                    if (c < best - 1e-6) { best = c; better = true; } else reverse(order, i, j);
                }
            for (int i = lo; i < hi; i++)
                for (int j = lo; j < hi; j++) {
                    if (i == j) continue;
                    int[] cand = move(order, i, j);
                    double c = simulate(cand);
                    if (c < best - 1e-6) { best = c; better = true; order = cand; }
                }
        }
        return order;
    }

    private static void reverse(int[] a, int i, int j) {
        for (; i < j; i++, j--) { int t = a[i]; a[i] = a[j]; a[j] = t; }
    }

    private static int[] move(int[] a, int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int v : a) l.add(v);
        l.add(to, l.remove(from));
        return l.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Runs the schedule for {@code order}, fills the per-stop arrays and returns the cost to minimise. */
    double simulate(int[] order) {
        long t = t0;
        int at = 0;
        tdist = 0; late = 0; drive = 0; idle = 0; rdist = 0; rtime = 0;
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            double d = dist[at][i + 1];
            int tt = (int) Math.round(time[at][i + 1]);
            long arrive = t + tt * 1000L, begin = arrive;
            int v = 0, wait = 0;
            if (win[i].length > 0) {
                long[] w = null;
                for (long[] c : win[i]) if (c[1] >= arrive) { w = c; break; }
                if (w == null) {
                    long lateS = (arrive - win[i][win[i].length - 1][1]) / 1000;
                    late += lateS; wait = (int) -lateS; v = 2;
                } else if (arrive < w[0]) {
                    begin = w[0]; wait = (int) ((w[0] - arrive) / 1000); v = 1; idle += wait;
                }
            }
            long dep = begin + svc[i];
            if (dep > end && v != 2) v = 16;
            toa[k] = arrive; tod[k] = dep; t2d[k] = tt; d2d[k] = d; t2i[k] = wait; vio[k] = v;
            tdist += d; drive += tt; t = dep; at = i + 1;
        }
        if (roundTrip && order.length > 0) {
            rdist = (int) Math.round(dist[at][0]); rtime = (int) Math.round(time[at][0]);
            tdist += rdist; drive += rtime; t += rtime * 1000L;
        }
        finish = t;
        over = end == Long.MAX_VALUE ? 0 : Math.max(0, (finish - end) / 1000.0);
        double w = om == 1 ? 50 : 10;
        return (om == 1 ? tdist : (finish - t0) / 1000.0) + w * (late + over);
    }

    /** Google encoded polyline (1e-5), appending one point. */
    private static void encode(StringBuilder b, long[] prev, double[] p) {
        long la = Math.round(p[0] * 1e5), lo = Math.round(p[1] * 1e5);
        enc(b, la - prev[0]); enc(b, lo - prev[1]);
        prev[0] = la; prev[1] = lo;
    }

    private static void enc(StringBuilder b, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
        b.append((char) (v + 63));
    }
}
