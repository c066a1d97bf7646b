package com.jaltavio.snowtownicevillageworldwinterage.resources;

public final class R {
    public static final class drawable {
        public static final int notification_icon=0x7f02001d;
    }
}
