/*
 * Empty Application subclass that adds no state or behaviour of its own.
 */
package com.cc.applications;

import android.app.Application;

public class Cc extends Application {
}
