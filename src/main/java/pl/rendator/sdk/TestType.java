/*
 * Lists the kinds of speed-test phase a report can name, plus UNKNOWN.
 */
package pl.rendator.sdk;

/**
 * Kind of the speed test a broadcast reports on. Warm-up and best-target selection are both
 * PREPARE.
 */
public enum TestType {
    UNKNOWN, PREPARE, LATENCY, DOWNLOAD, UPLOAD, COMPOSITE
}
