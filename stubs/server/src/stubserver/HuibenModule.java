// The stub server's picture books and word games (a stand-in of the backend's part, not the real
// service): picture books of a book, their pages and words, the game parameters, the game units
// and their words, from data/huiben.json. Only the first picture book and the first game unit are
// free: the others answer "locked", as nothing is ever bought here.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class HuibenModule implements StubServer.Module {
    private final StubServer server;
    private final JsonObject data;

    HuibenModule(StubServer server) throws IOException {
        this.server = server;
        data = StubServer.readJson(new File(server.dataDir, "huiben.json"));
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if (funcid == null) return null;
        int bookId = StubServer.toInt(p.get("bookid"));
        switch (funcid) {
            case "134": {  // picture books: rows [id, title, "", cover file, cover URL]
                JsonArray d = new JsonArray();
                for (JsonElement e : list("pictureBooks", bookId)) {
                    JsonObject b = e.getAsJsonObject();
                    d.add(StubServer.row(b.get("id").getAsInt(), StubServer.str(b, "title"), "",
                            StubServer.str(b, "cover"), "{base}/files/" + StubServer.str(b, "cover")));
                }
                return server.ok(d);
            }
            case "135": {  // p1 picture book, p2 "wd": rows [hbid, bkid, id, "", word, meaning, phonetic, audio, image, "", "", audio URL, image URL]
                JsonObject b = free("pictureBooks", bookId, "id", p.get("p1"));
                if (b == null) return server.fail("locked");
                JsonArray d = new JsonArray();
                for (JsonElement e : b.getAsJsonArray("words")) {
                    JsonObject w = e.getAsJsonObject();
                    d.add(StubServer.row(b.get("id").getAsInt(), bookId, w.get("id").getAsInt(), "", StubServer.str(w, "word"),
                            StubServer.str(w, "meaning"), StubServer.str(w, "phonetic"), "hb_word.mp3", "hb_word.png", "", "",
                            "{base}/files/hb_word.mp3?v=1", "{base}/files/hb_word.png"));
                }
                return server.ok(d);
            }
            case "136": {  // p1 picture book: pages, rows [page number, image file, image URL, [sentences]]
                JsonObject b = free("pictureBooks", bookId, "id", p.get("p1"));
                if (b == null) return server.fail("locked");
                JsonArray d = new JsonArray();
                int n = 0;
                for (JsonElement e : b.getAsJsonArray("pages")) {
                    JsonObject pg = e.getAsJsonObject();
                    d.add(StubServer.row(++n, StubServer.str(pg, "image"), "{base}/files/" + StubServer.str(pg, "image"),
                            pg.getAsJsonArray("sentences")));
                }
                return server.ok(d);
            }
            case "121": {  // game parameters: [[p0..p5]]
                JsonArray d = new JsonArray();
                d.add(data.getAsJsonArray("gameParams"));
                return server.ok(d);
            }
            case "122": {  // game units: rows [unit id, name, title, free 1/0]
                JsonArray d = new JsonArray();
                int i = 0;
                for (JsonElement e : list("gameUnits", bookId)) {
                    JsonObject u = e.getAsJsonObject();
                    d.add(StubServer.row(u.get("unitId").getAsInt(), StubServer.str(u, "name"), StubServer.str(u, "title"),
                            i++ == 0 ? 1 : 0));
                }
                return server.ok(d);
            }
            case "123": {  // p1 game unit: its words, rows [word, meaning]
                JsonObject u = free("gameUnits", bookId, "unitId", p.get("p1"));
                if (u == null) return server.fail("locked");
                return server.ok(u.getAsJsonArray("words"));
            }
            default:
                return null;
        }
    }

    private JsonArray list(String kind, int bookId) {
        JsonArray a = data.getAsJsonObject(kind).getAsJsonArray(String.valueOf(bookId));
        return a == null ? new JsonArray() : a;
    }

    /** The item of the book whose key is id, if it is the free (first) one. */
    private JsonObject free(String kind, int bookId, String key, String id) {
        JsonArray a = list(kind, bookId);
        if (a.size() == 0) return null;
        JsonObject first = a.get(0).getAsJsonObject();
        return String.valueOf(StubServer.toInt(id)).equals(first.get(key).getAsString()) ? first : null;
    }
}
