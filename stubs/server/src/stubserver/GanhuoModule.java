// Stand-in of the backend's lesson, note and sentence-pattern requests (not the real service):
// answers them from data/ganhuo.json in the row shapes that classList/classMain, notesList and
// patternList read. Lessons keep their own UserType; nothing here unlocks anything.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

class GanhuoModule implements StubServer.Module {
    private final StubServer server;
    private final JsonObject data;

    GanhuoModule(StubServer server) {
        this.server = server;
        try {
            data = StubServer.readJson(new File(server.dataDir, "ganhuo.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if (funcid == null) return null;
        JsonArray d = new JsonArray();
        switch (funcid) {
            case "146":  // lessons of a unit: [id, file, url, name, sub, info, teacher, userType, type]
                for (JsonObject l : list("lessons", p.get("unitid"))) {
                    String file = StubServer.str(l, "file");
                    d.add(StubServer.row(l.get("id").getAsInt(), file, url(file) + "?lesson=" + l.get("id").getAsInt(),
                            StubServer.str(l, "name"), StubServer.str(l, "sub"), StubServer.str(l, "info"),
                            StubServer.str(l, "teacher"), l.get("userType").getAsInt(), l.get("type").getAsInt()));
                }
                return server.ok(d);
            case "147":  // slides of a lesson: [index, seconds, image, url]
                int n = 0;
                for (JsonObject s : list("slides", p.get("lessonid"))) {
                    String image = StubServer.str(s, "image");
                    d.add(StubServer.row(n++, StubServer.str(s, "time"), image, url(image)));
                }
                return server.ok(d);
            case "148":  // quizzes of a lesson: [index, seconds, type, text, names, urls, answer, file, url, "", options]
                int k = 0;
                for (JsonObject q : list("quizzes", p.get("lessonid"))) {
                    String file = StubServer.str(q, "file");
                    d.add(StubServer.row(k++, StubServer.str(q, "time"), q.get("type").getAsInt(), StubServer.str(q, "text"),
                            "", "", StubServer.str(q, "answer"), file, file.isEmpty() ? "" : url(file), "",
                            StubServer.str(q, "options")));
                }
                return server.ok(d);
            case "145":  // notes of a unit: [title, html]
                for (JsonObject note : list("notes", p.get("unitid"))) {
                    d.add(StubServer.row(StubServer.str(note, "title"), StubServer.str(note, "body")));
                }
                return server.ok(d);
            case "144":  // sentence patterns of unit p1: [id, sentence, translation, audio, url, image, url, video, url, notes]
                for (JsonObject s : list("patterns", p.get("p1"))) {
                    String audio = StubServer.str(s, "audio"), image = StubServer.str(s, "image"), video = StubServer.str(s, "video");
                    d.add(StubServer.row(s.get("id").getAsInt(), StubServer.str(s, "sentence"), StubServer.str(s, "translation"),
                            audio, url(audio), image, url(image), video, video.isEmpty() ? "" : url(video), StubServer.str(s, "notes")));
                }
                return server.ok(d);
            default:
                return null;
        }
    }

    /** The objects under data[group][key], none when the key is unknown. */
    private Iterable<JsonObject> list(String group, String key) {
        JsonArray items = data.getAsJsonObject(group).getAsJsonArray(key == null ? "" : key);
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        if (items != null) {
            for (JsonElement e : items) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static String url(String file) {
        return "{base}/files/" + file;
    }
}
