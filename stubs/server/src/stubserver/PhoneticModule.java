// Stand-in for the backend's phonetic and textbook requests (not the real service): the phonetic
// symbols with their words, sentences and intro video (138), the exercises of a symbol (139) and
// the text of a textbook unit (140), from data/phonetic.json. See stubs/server/README.md.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class PhoneticModule implements StubServer.Module {
    private final StubServer server;
    private final JsonObject data;

    PhoneticModule(StubServer server) throws IOException {
        this.server = server;
        data = StubServer.readJson(new File(server.dataDir, "phonetic.json"));
    }

    /** A file's URL with a query, so that the app may append "&filename=". */
    private static String url(String file) {
        return file.isEmpty() ? "" : "{base}/files/" + file + "?from=stub";
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if ("138".equals(funcid)) {  // [intro file, intro URL, rows [id, symbol, video, video URL, items]]
            JsonArray rows = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("symbols")) {
                JsonObject s = e.getAsJsonObject();
                JsonArray items = new JsonArray();  // [title, subtitle, audio file, audio URL]
                for (JsonElement i : s.getAsJsonArray("items")) {
                    JsonArray it = i.getAsJsonArray();
                    items.add(StubServer.row(it.get(0), it.get(1), it.get(2), url(it.get(2).getAsString())));
                }
                rows.add(StubServer.row(s.get("id"), s.get("symbol"), s.get("video"), url(StubServer.str(s, "video")), items));
            }
            String intro = StubServer.str(data, "intro");
            return server.ok(StubServer.row(intro, url(intro), rows));
        }
        if ("139".equals(funcid)) {  // exercises of symbol wordid whose type is in the list "(4,8,17)"
            List<String> types = Arrays.asList(p.getOrDefault("type", "").replaceAll("[() ]", "").split(","));
            JsonArray rows = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("exercises")) {
                JsonObject x = e.getAsJsonObject();
                if (x.get("symbol").getAsInt() != StubServer.toInt(p.get("wordid")) || !types.contains(StubServer.str(x, "type"))) continue;
                String audio = StubServer.str(x, "audio");
                rows.add(StubServer.row(x.get("id"), x.get("type"), StubServer.str(x, "question"), StubServer.str(x, "text1"),
                        StubServer.str(x, "text2"), StubServer.str(x, "answer"), "", audio, url(audio), ""));
            }
            return server.ok(rows);
        }
        if ("140".equals(funcid)) {  // text of unit p1: [audio file, audio URL, rows [english, chinese, start ms, end ms]]
            JsonObject t = data.getAsJsonObject("texts").getAsJsonObject(p.getOrDefault("p1", ""));
            if (t == null) return server.fail("no such text");
            return server.ok(StubServer.row(t.get("audio"), url(StubServer.str(t, "audio")), t.get("sentences")));
        }
        return null;
    }
}
