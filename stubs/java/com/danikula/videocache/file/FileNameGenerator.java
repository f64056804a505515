/*
 * Stand-in for the danikula videocache library: names a cached file after its URL.
 */
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
