package com.example.srun3k;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
