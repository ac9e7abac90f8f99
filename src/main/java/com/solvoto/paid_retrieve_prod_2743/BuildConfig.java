package com.solvoto.paid_retrieve_prod_2743;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
