package com.garvalio.rayvan;

/**
 * One cached URL: the path of its local file, its size, its download status and whether its file
 * has been downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    Status status = Status.READY;
    boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
