/*
 * A single-method contract: implementations report the package name that identifies the app.
 */
package com.solviren.android.common.constants;

/**
 * An app that can be looked up, launched or linked to in a store by its package name.
 */
public interface MapQuestApp {

    String packageName();
}
