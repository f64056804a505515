// A stand-in of the backend's exercise part (not the real service): it answers requests 126-133
// from the items in data/exercise.json and keeps in memory what the app sends (the set a unit
// starts, each answered item, a unit's result, the wrong-question book), so that the last attempt
// (127), the last scores (126) and the book (133) answer from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class ExerciseModule implements StubServer.Module {
    private final StubServer server;
    private final List<JsonObject> items = new ArrayList<>();
    private final Map<Integer, List<Integer>> lastSets = new HashMap<>();      // unit id -> question ids (129)
    private final Map<Integer, String[]> answers = new HashMap<>();            // question id -> level, extra, answer (130)
    private final Map<Integer, JsonArray> results = new LinkedHashMap<>();     // unit id -> [unit id, score x10, right rate] (131)
    private final Set<Integer> wrongBook = new LinkedHashSet<>();              // question ids (132)
    private final Random random = new Random();

    ExerciseModule(StubServer server) throws IOException {
        this.server = server;
        for (JsonElement e : StubServer.readJson(new File(server.dataDir, "exercise.json")).getAsJsonArray("items")) {
            items.add(e.getAsJsonObject());
        }
    }

    @Override
    public synchronized String reply(String funcid, String path, Map<String, String> p) {
        if (funcid == null) return null;
        int unit = StubServer.toInt(p.get("unitid"));
        JsonArray d = new JsonArray();
        switch (funcid) {
            case "126":  // last results: rows [unit id, score in tenths, right rate]
                results.values().forEach(d::add);
                return server.ok(d);
            case "128": {  // a new set: up to count items of the unit whose type is in typelist
                List<JsonObject> set = new ArrayList<>();
                String types = "," + p.getOrDefault("typelist", "").replaceAll("[()\\s]", "") + ",";
                for (JsonObject it : items) {
                    if (it.get("unit").getAsInt() == unit && types.contains("," + it.get("type").getAsInt() + ",")) set.add(it);
                }
                if ("1".equals(p.get("random"))) Collections.shuffle(set, random);
                int count = StubServer.toInt(p.get("count"));
                for (JsonObject it : set.subList(0, count > 0 ? Math.min(count, set.size()) : set.size())) d.add(row(it));
                return server.ok(d);
            }
            case "129": {  // the set a unit starts: size, item0..item(size-1) question ids; its answers start empty
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < StubServer.toInt(p.get("size")); i++) {
                    ids.add(StubServer.toInt(p.get("item" + i)));
                    answers.remove(ids.get(i));
                }
                lastSets.put(unit, ids);
                return server.ok(d);
            }
            case "130":  // one answered item: p1 position, p2 question id, p3 level, p4 extra, p5 answer
                answers.put(StubServer.toInt(p.get("p2")), new String[]{p.get("p3"), p.get("p4"), p.get("p5")});
                return server.ok(d);
            case "127":  // the unit's last set, with col 11 level (-1: not answered), 12 extra, 13 answer
                for (int id : lastSets.getOrDefault(unit, Collections.emptyList())) {
                    JsonObject it = item(id);
                    String[] a = answers.getOrDefault(id, new String[]{"-1", "0", "-1"});
                    if (it != null) d.add(withAnswer(row(it), a[0], a[1], a[2]));
                }
                return server.ok(d);
            case "131":  // a unit's result: score in tenths, right rate text, seconds used
                results.put(unit, StubServer.row(unit, StubServer.toInt(p.get("score")), p.getOrDefault("rightrate", "0.0%")));
                return server.ok(d);
            case "132": {  // p1 question id, p2 unit id: from the book itself (-400) it removes, otherwise adds
                int id = StubServer.toInt(p.get("p1"));
                if (item(id) == null) return server.fail("no such question");
                if ("-400".equals(p.get("p2"))) wrongBook.remove(id);
                else wrongBook.add(id);
                return server.ok(StubServer.row(id));
            }
            case "133":  // the wrong-question book, each item unanswered
                for (int id : wrongBook) d.add(withAnswer(row(item(id)), "-1", "0", "-1"));
                return server.ok(d);
            default:
                return null;
        }
    }

    private JsonObject item(int id) {
        for (JsonObject it : items) {
            if (it.get("id").getAsInt() == id) return it;
        }
        return null;
    }

    /** Columns 0-10 of an item; the URLs of its images and file are made from their names. */
    private static JsonArray row(JsonObject it) {
        StringBuilder urls = new StringBuilder();
        String images = StubServer.str(it, "images"), file = StubServer.str(it, "file");
        for (String name : images.isEmpty() ? new String[0] : images.split("\r\n")) {
            urls.append(urls.length() > 0 ? "\r\n" : "").append("{base}/files/").append(name);
        }
        return StubServer.row(it.get("id").getAsInt(), it.get("type").getAsInt(), StubServer.str(it, "question"), images,
                urls.toString(), StubServer.str(it, "answer"), file, file.isEmpty() ? "" : "{base}/files/" + file,
                StubServer.str(it, "options"), StubServer.str(it, "optionWords"), StubServer.str(it, "optionImages"));
    }

    private static JsonArray withAnswer(JsonArray row, String level, String extra, String answer) {
        row.add(StubServer.toInt(level));
        row.add(StubServer.toInt(extra));
        row.add(answer == null ? "-1" : answer);
        return row;
    }
}
