package com.google.android.gms.common.a;

import android.support.v4.util.SimpleArrayMap;

public final class d {

    private final long a;
    private final int b;
    private final SimpleArrayMap<String, Long> c;

    public d() {
        this.a = 60000;
        this.b = 10;
        this.c = new SimpleArrayMap<>((byte) 0);
    }
		
    /**
     * Unlike the no-argument constructor, this one fixes b at 1024 instead of 10.
     */
    public d(long a) {
        this.a = a;
        this.b = 1024;
        this.c = new SimpleArrayMap<>();
    }

}
