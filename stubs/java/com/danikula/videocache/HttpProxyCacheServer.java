/*
 * Stand-in for the danikula videocache library (not served by any registry here): a local proxy
 * that caches media. This stand-in keeps the library's builder and getProxyUrl calls working:
 * it answers a URL with the cached file when one exists under the cache directory (named by the
 * FileNameGenerator); else it answers the original URL and fills the cache in the background.
 */
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

public class HttpProxyCacheServer {
    private final File cacheDirectory;
    private final FileNameGenerator fileNameGenerator;
    private final Set<String> fetching = new HashSet<>();

    private HttpProxyCacheServer(Builder builder) {
        cacheDirectory = builder.cacheDirectory;
        fileNameGenerator = builder.fileNameGenerator;
    }

    public String getProxyUrl(String url) {
        // Without a fileNameGenerator nothing is cached here; the library's Builder defaults to an
        // MD5-based one.
        if (cacheDirectory != null && fileNameGenerator != null) {
            File cached = new File(cacheDirectory, fileNameGenerator.generate(url));
            if (cached.isFile() && cached.length() > 0) {
                // A bare path, where the library returns a file URI.
                return cached.getAbsolutePath();
            }
            cache(url, cached);
        }
        return url;
    }

    private void cache(String url, File target) {
        synchronized (fetching) {
            if (!fetching.add(target.getName())) {
                return;
            }
        }
        new Thread(() -> {
            File part = new File(target.getPath() + ".part");
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                part.delete();
            } finally {
                synchronized (fetching) {
                    fetching.remove(target.getName());
                }
            }
        }).start();
    }

    public static class Builder {
        private File cacheDirectory;
        private FileNameGenerator fileNameGenerator;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheDirectory = dir;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            fileNameGenerator = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
