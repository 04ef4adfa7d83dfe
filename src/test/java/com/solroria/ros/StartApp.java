/*
 * Plays a steps file under Robolectric. Each line's first word picks an action on a Phone, and the
 * rest of the line is its argument. After each step, only the lines Phone has added to its shown
 * list since the previous step are printed. The index returned by print carries that position from
 * one step to the next.
 */
package com.solroria.ros;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start example, left out of the test run: launches MainActivity, then plays the steps of the
 * file named by -Dsteps=FILE and prints what comes back. See README.md for the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        System.out.println("MainActivity loaded " + shadowOf(phone.webView).getLastLoadedUrl());
        // Starting from 0 prints everything shown at launch; the returned size is where the next
        // print begins.
        int printed = print(phone, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // The limit of 2 splits off only the first word, so rest keeps its inner spaces: "push
            // a=1 b=x y" gives "push" and "a=1 b=x y".
            String[] words = line.trim().split("\\s+", 2);
            // A blank line splits to a single empty word, which this check skips along with #
            // comments.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "push":
                    phone.push(pairs(rest));
                    break;
                case "token":
                    phone.token(rest);
                    break;
                case "broadcast": {
                    String[] parts = rest.split("\\s+", 2);
                    Intent intent = new Intent(parts[0]);
                    pairs(parts.length > 1 ? parts[1] : "").forEach((key, value) -> {
                        // A value such as "int:5" is put as the int extra 5; every other value is
                        // put as a string.
                        if (value.startsWith("int:")) {
                            intent.putExtra(key, Integer.parseInt(value.substring(4)));
                        } else {
                            intent.putExtra(key, value);
                        }
                    });
                    phone.broadcast(intent);
                    break;
                }
                case "grant":
                    // A bare name gets the platform prefix (CAMERA becomes
                    // android.permission.CAMERA); a name with a dot passes unchanged.
                    phone.grant(Arrays.stream(rest.split("\\s+"))
                            .map(name -> name.contains(".") ? name : "android.permission." + name)
                            .toArray(String[]::new));
                    break;
                case "backend":
                    System.out.println("  backend stand-in listening on " + Backend.start(Integer.parseInt(rest)).url());
                    break;
                case "wait":
                    phone.waitFor(Long.parseLong(rest));
                    break;
                default:
                    // Any other first word is executed by name, with "[]" when it has no
                    // arguments.
                    phone.exec(words[0], rest.isEmpty() ? "[]" : rest);
            }
            printed = print(phone, printed);
        }
    }

    private static int print(Phone phone, int from) {
        for (String line : phone.shown.subList(from, phone.shown.size())) {
            System.out.println("  " + line);
        }
        return phone.shown.size();
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        // A value runs up to the next KEY=, so it may hold spaces.
        for (String pair : text.trim().split("\\s+(?=\\S+=)")) {
            if (pair.contains("=")) {
                // The key ends at the first '=', so "x=a=b" maps x to "a=b"; a later duplicate key
                // overwrites the earlier one.
                pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return pairs;
    }
}
