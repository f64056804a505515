/*
 * Stand-in for the danikula videocache library (not served by any registry here): a local proxy
 * that caches media. This stand-in keeps the library's builder and getProxyUrl calls working:
 * it answers a URL with the cached file when one exists under the cache directory (named by the
 * FileNameGenerator), else with the original URL, and fetches nothing itself.
 */
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;

public class HttpProxyCacheServer {
    private final File cacheDirectory;
    private final FileNameGenerator fileNameGenerator;

    private HttpProxyCacheServer(Builder builder) {
        cacheDirectory = builder.cacheDirectory;
        fileNameGenerator = builder.fileNameGenerator;
    }

    public String getProxyUrl(String url) {
        if (cacheDirectory != null && fileNameGenerator != null) {
            File cached = new File(cacheDirectory, fileNameGenerator.generate(url));
            if (cached.isFile() && cached.length() > 0) {
                return cached.getAbsolutePath();
            }
        }
        return url;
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
