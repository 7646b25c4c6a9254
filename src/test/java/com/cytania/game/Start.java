/*
 * Runs the app from a script of bridge calls instead of testing it, using a JUnit method as the
 * entry point. After MainActivity is set up, each line of the calls file is split into a method
 * name and an argument. That method is called on JSBridge by reflection. After every call, report
 * runs the looper and prints only the scripts and started activities that are new since the last
 * print.
 */
package com.cytania.game;

import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start command (see README): Android starts MainActivity, then the calls in the file named by
 * -Dcalls reach JSBridge as the game's script makes them, one a line: a method name, then its
 * argument. Prints what reached the script and each activity the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Number of entries of AppTest.scripts() already printed. The list only grows, so report
     * prints from this index on.
     */
    private int scriptsSeen;

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splits only at the first run of spaces, so "enableMic {"enable": true}" gives the
            // name enableMic and the argument {"enable": true}, with its inner space kept.
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("> " + line.trim());
            // A line with only a name passes "". That is used only if the method takes a
            // parameter.
            Object result = invoke(call[0], call.length > 1 ? call[1] : "");
            if (result != null) {
                System.out.println("  returned " + result);
            }
            report();
        }
    }

    private static Object invoke(String name, String argument) throws Exception {
        // The first public method with a matching name is used. If a name is overloaded, which one
        // comes first is up to getMethods.
        for (Method method : JSBridge.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getParameterCount() == 0) {
                // The receiver is null, so only static bridge methods can be called this way.
                return method.invoke(null);
            }
            Class<?> type = method.getParameterTypes()[0];
            // Only the first parameter is converted. Boolean.valueOf gives true only for "true" in
            // any case, so "yes" passes false. Integer.valueOf throws on text that is not a
            // number, and that ends the run.
            Object value = type == int.class ? Integer.valueOf(argument)
                    : type == boolean.class ? Boolean.valueOf(argument)
                    : type == JSONArray.class ? new JSONArray(argument)
                    : argument;
            return method.invoke(null, value);
        }
        throw new IllegalArgumentException("JSBridge has no method " + name);
    }

    /** Runs the main looper, then prints the new scripts and started activities. */
    private void report() throws InterruptedException {
        // Gives work on other threads 200 ms before the main looper is run and the output is read.
        Thread.sleep(200);
        AppTest.idle();
        List<String> scripts = AppTest.scripts();
        for (; scriptsSeen < scripts.size(); scriptsSeen++) {
            System.out.println("  to the script: " + scripts.get(scriptsSeen));
        }
        Intent started;
        // Drains every intent started since the last report, not only the first one.
        while ((started = AppTest.nextStartedActivity()) != null) {
            System.out.println("  activity started: " + started);
        }
    }
}
