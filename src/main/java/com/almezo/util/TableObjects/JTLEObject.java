/*
 * Plain holder pairing a jtleID with its jtlID, with isList defaulting to false.
 */
package com.almezo.util.TableObjects;

public class JTLEObject {
    public String jtlID = "";
    public String jtleID = "";
    public boolean isList = false;
}
