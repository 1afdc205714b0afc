/*
 * Holds one outcome of a rule, keyed by the owning rule's oID.
 */
package com.almezo.util.TableObjects;

public class RuleOutcomeObject {

    public String oID = "";
    public String outcomeType = "";
    public String additionalData = "";
    public String additionalData2 = "";
    public int periodSecs = 0;

}
