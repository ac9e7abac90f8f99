package com.solvoto.paid_retrieve_prod_2743.helper;

import android.os.Bundle;

/**
 * Fluent builder for the data bundle of a Handler message.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder withString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder withInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder withBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    /**
     * Stored under "exception", where the failed callbacks read it.
     */
    public BundleBuilder withException(Throwable t) {
        bundle.putSerializable("exception", t);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
