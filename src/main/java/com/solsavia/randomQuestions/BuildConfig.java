package com.solsavia.randomQuestions;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
