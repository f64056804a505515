// Stub server module (not the real service): the songs of a book's unit (149) and the rhymes of
// book 137 (units 120, videos 80), from data/song.json and the units in data/books.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SongModule implements StubServer.Module {
    private final StubServer server;
    private final JsonObject data;

    public SongModule(StubServer server) throws IOException {
        this.server = server;
        data = StubServer.readJson(new File(server.dataDir, "song.json"));
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if ("149".equals(funcid)) {  // videos of a unit: rows [id, name, file, url, mediaType, script, part, subName, videoType]
            JsonArray d = new JsonArray();
            for (JsonElement e : items("songs", p.get("p2"))) {
                JsonObject s = e.getAsJsonObject();
                d.add(StubServer.row(s.get("id"), StubServer.str(s, "name"), StubServer.str(s, "file"), url(s),
                        s.get("mediaType"), StubServer.str(s, "script"), s.get("part"), StubServer.str(s, "subname"), s.get("videoType")));
            }
            return server.ok(d);
        }
        if ("120".equals(funcid)) {  // rhyme units: rows [id, name, itemCount, firstItem, mediaType, userType 1 open / 2 locked]
            JsonObject book = server.book(StubServer.toInt(p.get("p1")));
            JsonArray d = new JsonArray();
            for (JsonElement e : book == null ? new JsonArray() : book.getAsJsonArray("units")) {
                JsonObject u = e.getAsJsonObject();
                JsonArray rhymes = items("rhymes", StubServer.str(u, "_id"));
                d.add(StubServer.row(u.get("_id"), StubServer.str(u, "unitname") + " " + StubServer.str(u, "unittitle"), rhymes.size(),
                        rhymes.size() > 0 ? StubServer.str(rhymes.get(0).getAsJsonObject(), "name") : "", 2,
                        u.get("userType").getAsInt() > 0 ? 1 : 2));
            }
            return server.ok(d);
        }
        if ("80".equals(funcid)) {  // rhymes of a unit: rows [id, name, file, url, mediaType, script, part, theme, isFree]
            JsonArray d = new JsonArray();
            for (JsonElement e : items("rhymes", p.get("p2"))) {
                JsonObject s = e.getAsJsonObject();
                d.add(StubServer.row(s.get("id"), StubServer.str(s, "name"), StubServer.str(s, "file"), url(s),
                        s.get("mediaType"), StubServer.str(s, "script"), s.get("part"), StubServer.str(s, "theme"), s.get("isFree")));
            }
            return server.ok(d);
        }
        return null;
    }

    private JsonArray items(String kind, String unitId) {
        JsonElement list = data.getAsJsonObject(kind).get(String.valueOf(unitId));
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    /** The file's URL; it carries a query so that the app can add "&filename=". */
    private static String url(JsonObject s) {
        return "{base}/files/" + StubServer.str(s, "file") + "?v=1";
    }
}
