/*
 * Builds an Android Message whose data bundle holds the values added through the chainable with
 * methods, all of which pass through a BundleBuilder. getMessage attaches the bundle and returns
 * the same Message instance on every call.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import android.os.Message;

public class MessageBuilder {

  private final BundleBuilder bundleBuilder = new BundleBuilder();
  private final Message message = new Message();

  public MessageBuilder withString(String key, String value) {
    bundleBuilder.withString(key, value);
    return this;
  }

  public MessageBuilder withBoolean(String key, boolean value) {
    bundleBuilder.withBoolean(key, value);
    return this;
  }

  public MessageBuilder withtInt(String key, int value) {
    bundleBuilder.withInt(key, value);
    return this;
  }

  public MessageBuilder withException(Throwable t) {
    bundleBuilder.withException(t);
    return this;
  }

  public Message getMessage() {
    message.setData(bundleBuilder.getBundle());

    return message;
  }
}
