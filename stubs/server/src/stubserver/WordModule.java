// Word study's part of the stub server (a stand-in of the app's backend, not the real service):
// the words of a unit with their exercises and the word book (71), adding to and removing from the
// word book (72), similar words (73), word groups (74) and word scores (111). The words are in
// data/word.json; each word book and each user's best word scores live in memory while the server runs.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WordModule implements StubServer.Module {
    private final StubServer server;
    private final JsonObject data;
    /** Word ids in each book's word book, in the order they were added. */
    private final Map<Integer, List<Integer>> wordBooks = new ConcurrentHashMap<>();
    /** "user id:word id" -> the word's best read, write, choice and fill scores (tenths, -1: none). */
    private final Map<String, int[]> scores = new ConcurrentHashMap<>();

    WordModule(StubServer server) throws IOException {
        this.server = server;
        data = StubServer.readJson(new File(server.dataDir, "word.json"));
    }

    @Override
    public String reply(String funcid, String path, Map<String, String> p) {
        if (funcid == null) return null;
        switch (funcid) {
            case "71": {  // p1 unit id (-100: the word book) -> [words with their exercises, base URL of their files]
                int unitId = StubServer.toInt(p.get("p1"));
                JsonArray words = new JsonArray();
                for (JsonElement u : data.getAsJsonArray("units")) {
                    if (unitId != u.getAsJsonObject().get("unitId").getAsInt()) continue;
                    for (JsonElement w : u.getAsJsonObject().getAsJsonArray("words")) words.add(word(u, w));
                }
                if (unitId == -100) {
                    List<Integer> book = wordBook(StubServer.toInt(p.get("bookid")));
                    synchronized (book) {
                        for (int id : book) words.add(find(id));
                    }
                }
                for (JsonElement w : words) withScores(w.getAsJsonObject(), p.get("userid"));
                return server.ok(StubServer.row(words, "{base}/files/"));
            }
            case "72": {  // p1 "0", p2 word id, p3 unit id (-100: remove from the word book, else add), p4 book id
                int wordId = StubServer.toInt(p.get("p2"));
                if (find(wordId) == null) return server.fail("no such word");
                List<Integer> book = wordBook(StubServer.toInt(p.get("p4")));
                synchronized (book) {
                    book.remove(Integer.valueOf(wordId));
                    if (StubServer.toInt(p.get("p3")) != -100) book.add(wordId);
                }
                return server.ok(new JsonArray());
            }
            case "73": {  // similarid -> [comparison, title]
                JsonElement e = data.getAsJsonObject("similar").get(p.getOrDefault("similarid", ""));
                return e == null ? server.fail("no such comparison") : server.ok(e);
            }
            case "74": {  // groupid -> ["body|title##body|title..."]
                JsonElement e = data.getAsJsonObject("groups").get(p.getOrDefault("groupid", ""));
                return e == null ? server.fail("no such group") : server.ok(StubServer.row(e.getAsString()));
            }
            case "111":  // p2 word id, p4-p7 its best read, write, choice and fill scores
                scores.put(p.get("userid") + ":" + p.get("p2"), new int[]{StubServer.toInt(p.get("p4")),
                        StubServer.toInt(p.get("p5")), StubServer.toInt(p.get("p6")), StubServer.toInt(p.get("p7"))});
                return server.ok(new JsonArray());
            default:
                return null;
        }
    }

    private List<Integer> wordBook(int bookId) {
        return wordBooks.computeIfAbsent(bookId, k -> new ArrayList<>());
    }

    /** The user's kept scores on the word (tenths), read and write with their stars as SpeechModule gives them. */
    private void withScores(JsonObject word, String user) {
        int[] kept = scores.get(user + ":" + word.get("wordId").getAsInt());
        if (kept == null) return;
        String[] names = {"readScore", "writeScore", "useScore1", "useScore2"};
        for (int i = 0; i < names.length; i++) word.addProperty(names[i], kept[i]);
        for (int i = 0; i < 2; i++) {
            if (kept[i] >= 0) word.addProperty(i == 0 ? "readStars" : "writeStars", SpeechModule.stars(kept[i] / 10.0));
        }
    }

    /** The word with every field the app reads (defaults for those it lacks) and its unit as source. */
    private JsonObject word(JsonElement unit, JsonElement w) {
        JsonObject full = data.getAsJsonObject("defaults").deepCopy();
        for (Map.Entry<String, JsonElement> e : w.getAsJsonObject().entrySet()) full.add(e.getKey(), e.getValue().deepCopy());
        full.addProperty("source", StubServer.str(unit.getAsJsonObject(), "source"));
        return full;
    }

    private JsonObject find(int wordId) {
        for (JsonElement u : data.getAsJsonArray("units")) {
            for (JsonElement w : u.getAsJsonObject().getAsJsonArray("words")) {
                if (w.getAsJsonObject().get("wordId").getAsInt() == wordId) return word(u, w);
            }
        }
        return null;
    }
}
