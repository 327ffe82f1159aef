// Stand-in for Google Play services: one OAuth scope, compared by its name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        // Blank names are also rejected here; the real Scope rejects only null or empty ones.
        if (uri == null || uri.trim().isEmpty()) throw new IllegalArgumentException("scope must not be empty");
        this.uri = uri;
    }

    @Override public boolean equals(Object o) { return o instanceof Scope && ((Scope) o).uri.equals(uri); }
    @Override public int hashCode() { return uri.hashCode(); }
    @Override public String toString() { return uri; }
}
