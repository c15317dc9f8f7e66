// Stand-in for the app's own backend server (not the real service): the per-user entity store behind
// /sync/synchronize and the sync part of /opt/optimize (SERVER.md §6). Rows are stored by id with a
// change stamp; a reply carries rows changed since the client's LAST_SYNC, COMMITS for uploads and a
// new LAST_SYNC.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SyncStore {
    /** Payload array, entity type (ntt) and id key, in the order the client applies them. */
    static final String[][] KINDS = {
        {"LOCATIONS", "2", "lid"}, {"ROUTES", "0", "rid"}, {"STOPS", "1", "sid"},
        {"SCHEDULES", "3", "sid"}, {"ACTIVITIES", "4", "aid"}};

    private static final class Row {
        Map<String, Object> json;
        long stamp;
        boolean deleted;
    }

    private static final class UserData {
        long clock;
        final Map<Integer, LinkedHashMap<String, Row>> rows = new HashMap<>();
        LinkedHashMap<String, Row> of(int ntt) { return rows.computeIfAbsent(ntt, k -> new LinkedHashMap<>()); }
        long tick() { clock = Math.max(System.currentTimeMillis(), clock + 1); return clock; }
    }

    private final Map<String, UserData> users = new HashMap<>();

    synchronized void dropUser(String uid) { users.remove(uid); }

    /**
     * Applies the deltas in {@code req} for user {@code uid} and builds the reply body (without "code").
     * An optimize reply's AAROUTE, the computed result the app does not upload (SERVER.md §5.5), is
     * stored on the user's route and its stops as well, so the user's other devices get the new order.
     */
    synchronized Map<String, Object> exchange(String uid, Map<String, Object> req, Map<String, Object> reply) {
        UserData u = users.computeIfAbsent(uid, k -> new UserData());
        long since = Json.lng(req, "LAST_SYNC", 0);
        long stamp = u.tick();
        Set<String> uploaded = new HashSet<>();
        Set<String> forced = new HashSet<>();
        List<Object> commits = new ArrayList<>();
        for (String[] kind : KINDS) {
            int ntt = Integer.parseInt(kind[1]);
            for (Object o : Json.arr(req, kind[0])) {
                Map<String, Object> row = Json.map(o);
                String id = row == null ? null : Json.str(row, kind[2]);
                if (id == null || id.isEmpty()) continue;
                int txn = (int) Json.lng(row, "txn", 3);
                if (txn == 1) { // client asks for the server copy
                    forced.add(ntt + ":" + id);
                } else if (txn == 4 || Json.bool(row, "d") || Json.bool(row, "del")) {
                    delete(u, ntt, id, stamp);
                    uploaded.add(ntt + ":" + id);
                } else {
                    Map<String, Object> copy = new LinkedHashMap<>(row);
                    copy.remove("txn");
                    Row r = u.of(ntt).computeIfAbsent(id, k -> new Row());
                    r.json = copy;
                    r.stamp = stamp;
                    r.deleted = false;
                    uploaded.add(ntt + ":" + id);
                }
                commits.add(Json.obj("eid", id, "txn", (long) txn, "ntt", (long) ntt, "code", 200L));
            }
        }
        for (Object o : Json.arr(req, "COMMITS")) { // local deletions
            Map<String, Object> c = Json.map(o);
            String id = Json.str(c, "eid");
            int ntt = (int) Json.lng(c, "ntt", -1);
            int txn = (int) Json.lng(c, "txn", 4);
            if (id == null) continue;
            boolean ok = ntt >= 0 && ntt <= 4 && txn == 4;
            if (ok) { delete(u, ntt, id, stamp); uploaded.add(ntt + ":" + id); }
            commits.add(Json.obj("eid", id, "txn", (long) txn, "ntt", (long) ntt, "code", ok ? 200L : 400L));
        }
        Map<String, Object> optimized = Json.map(reply.get("AAROUTE"));
        if (optimized != null) {
            store(u, 0, Json.str(optimized, "rid"), optimized, stamp, "tdist", "ttime", "t2d", "t2i", "vio", "rdist", "rtime");
            for (Object o : Json.arr(optimized, "stps"))
                store(u, 1, Json.str(Json.map(o), "sid"), Json.map(o), stamp, "seq", "toa", "tod", "t2d", "t2i", "d2d", "vio");
        }
        for (String[] kind : KINDS) {
            int ntt = Integer.parseInt(kind[1]);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Row> e : u.of(ntt).entrySet()) {
                Row r = e.getValue();
                String key = ntt + ":" + e.getKey();
                boolean changed = r.stamp > since && !uploaded.contains(key);
                if (!(changed || forced.contains(key)) || (r.deleted && since == 0)) continue;
                Map<String, Object> j = new LinkedHashMap<>(r.json);
                if (r.deleted) j.put("d", true);
                out.add(j);
            }
            if (!out.isEmpty()) reply.put(kind[0], out);
        }
        if (!commits.isEmpty()) reply.put("COMMITS", commits);
        reply.put("LAST_SYNC", stamp);
        return reply;
    }

    /** Copies the keys of {@code from} onto the stored row, if there is one. */
    private static void store(UserData u, int ntt, String id, Map<String, Object> from, long stamp, String... keys) {
        Row r = id == null ? null : u.of(ntt).get(id);
        if (r == null || r.deleted) return;
        for (String k : keys) if (from.containsKey(k)) r.json.put(k, from.get(k));
        r.stamp = stamp;
    }

    private void delete(UserData u, int ntt, String id, long stamp) {
        Row r = u.of(ntt).computeIfAbsent(id, k -> new Row());
        if (r.json == null) r.json = Json.obj(ntt == 0 ? "rid" : ntt == 1 ? "sid" : ntt == 2 ? "lid" : ntt == 3 ? "sid" : "aid", id);
        r.deleted = true;
        r.stamp = stamp;
        if (ntt == 0) // the client drops a route's stops with it; keep the store consistent
            for (Map.Entry<String, Row> e : u.of(1).entrySet())
                if (id.equals(Json.str(e.getValue().json, "rid")) && !e.getValue().deleted) {
                    e.getValue().deleted = true;
                    e.getValue().stamp = stamp;
                }
    }

    /** Sets a field on a stored route (e.g. the assign code) so the user's other devices receive it. */
    synchronized boolean updateRoute(String uid, String rid, String key, Object value) {
        UserData u = users.get(uid);
        Row r = u == null ? null : u.of(0).get(rid);
        if (r == null || r.deleted) return false;
        r.json.put(key, value);
        r.stamp = u.tick();
        return true;
    }

    /** The user's stored sites (LOCATIONS rows not deleted), for the geocoder. */
    synchronized List<Map<String, Object>> sites(String uid) {
        List<Map<String, Object>> l = new ArrayList<>();
        UserData u = users.get(uid);
        if (u != null)
            for (Row r : u.of(2).values()) if (!r.deleted) l.add(new LinkedHashMap<>(r.json));
        return l;
    }
}
