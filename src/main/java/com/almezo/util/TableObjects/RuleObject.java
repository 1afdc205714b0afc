/*
 * Holds one parsed rule: its oID, trigger, ruleNot flag, minSecs and maxSpeed, plus its outcomes
 * and rosters, both lists starting empty.
 */
package com.almezo.util.TableObjects;

import java.util.ArrayList;

public class RuleObject {

    public String oID = "";
    public String trigger = "";
    public int minSecs = 0;
    public int maxSpeed = 0;
    public boolean ruleNot = false;

    public ArrayList<RuleOutcomeObject> outcomes;
    public ArrayList<RuleRosterObject> rosters;

    public RuleObject(){
        super();
        outcomes = new ArrayList<RuleOutcomeObject>();
        rosters = new ArrayList<RuleRosterObject>();
    }

}
