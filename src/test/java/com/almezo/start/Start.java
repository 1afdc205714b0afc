package com.almezo.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs the app in its host, Robolectric, with the stand-in dispatch server on this
 * machine (mvn test-compile exec:java). Not a test.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        // runClasses prints nothing on its own, so each failure's trace is printed here.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exits 0 on success and 1 otherwise, so the command that runs it sees the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
