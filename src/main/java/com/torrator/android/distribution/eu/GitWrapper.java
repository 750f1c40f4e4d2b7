/*
 * Holds one Grgit handle and exposes open, clone, checkout, pull and close, passing each argument
 * to Grgit as a named-parameter map. The handle field enforces call order: open or clone must come
 * first, and only once. The remaining methods need the handle set. Breaking either rule throws
 * IllegalStateException.
 */
package com.torrator.android.distribution.eu;

import java.util.HashMap;
import java.util.Map;

import org.ajoberstar.grgit.Grgit;

public class GitWrapper {
    /**
     * Null until open or clone assigns it. close does not reset it, so a closed instance can't be
     * opened again.
     */
    Grgit grgit = null;

    public void open(String dir) {
        assertGrgitNull();

        Map<String, Object> args = new HashMap<>();
        args.put("dir", dir);
        grgit = Grgit.open(args);
    }

    public void clone(String dir, String url) {
        assertGrgitNull();

        Map<String, Object> args = new HashMap<>();
        args.put("dir", dir);
        args.put("uri", url);
        // The handle is stored only if Grgit.clone returns normally. If it throws, the field stays
        // null.
        grgit = Grgit.clone(args);
    }

    public void checkout(String branch) {
        assertGrgitNotNull();

        Map<String, Object> args = new HashMap<>();
        args.put("branch", branch);
        grgit.checkout(args);
    }

    public void pull() {
        assertGrgitNotNull();
        grgit.pull();
    }

    public void close() {
        assertGrgitNotNull();
        grgit.close();
    }

    private void assertGrgitNull() {
        if (grgit != null) {
            throw new IllegalStateException();
        }
    }

    private void assertGrgitNotNull() {
        if (grgit == null) {
            throw new IllegalStateException();
        }
    }
}
