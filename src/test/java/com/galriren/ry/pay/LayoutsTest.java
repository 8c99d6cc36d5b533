/*
 * Finds every layout in R.layout by reflection, inflates it, and checks each expected id for
 * presence and type. Expectations are read from layout-ids.txt into a map from layout name to
 * id=Type entries. Faults are collected rather than failing at the first, so one run lists every
 * mismatch, and a final count check also catches expectation lines whose layout is not in R.
 */
package com.galriren.ry.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of R and checks that each view the code looks up in it is there with the
 * type the code casts it to. The expectations (layout: id=Type ..., "@root" for the inflated root)
 * are in layout-ids.txt beside this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        Map<String, String[]> expected = readExpectations();
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> faults = new ArrayList<String>();
        int checked = 0;
        // Every layout in R must have a line in the file; a missing line is reported as a fault
        // and the layout is not inflated.
        for (Field field : R.layout.class.getFields()) {
            String layout = field.getName();
            String[] views = expected.get(layout);
            if (views == null) {
                faults.add(layout + ": no expectations");
                continue;
            }
            // A FrameLayout is passed as parent so the root's layout params are resolved, and
            // false keeps it unattached.
            View root = inflater.inflate(field.getInt(null), new FrameLayout(context), false);
            for (String view : views) {
                // Entries are id=Type split at the first '='; "@root" names the inflated view
                // itself.
                String id = view.substring(0, view.indexOf('='));
                Class<?> type = viewClass(view.substring(view.indexOf('=') + 1));
                // An id unknown to R.id becomes View.NO_ID, which findViewById never matches, so
                // it is reported as missing.
                View found = id.equals("@root") ? root : root.findViewById(idOf(id));
                if (found == null) {
                    faults.add(layout + ": no " + id);
                } else if (!type.isInstance(found)) {
                    faults.add(layout + ": " + id + " is a " + found.getClass().getName() + ", not a " + type.getName());
                }
            }
            // Counts only the layouts that had expectations and were inflated.
            checked++;
        }
        assertTrue(faults.toString(), faults.isEmpty());
        // Fails if the file names a layout that R does not have, because such a line is never
        // counted.
        assertEquals(expected.size(), checked);
    }

    private static Map<String, String[]> readExpectations() throws Exception {
        Map<String, String[]> expected = new HashMap<String, String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layout-ids.txt"), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including a blank one, must contain a colon; otherwise substring(0,
                // -1) throws.
                int colon = line.indexOf(':');
                String rest = line.substring(colon + 1).trim();
                // A layout with nothing after its colon gets an empty array, so it is still
                // inflated and counted.
                expected.put(line.substring(0, colon), rest.isEmpty() ? new String[0] : rest.split(" "));
            }
        } finally {
            reader.close();
        }
        return expected;
    }

    private static int idOf(String name) throws IllegalAccessException {
        try {
            return R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            return View.NO_ID;
        }
    }

    /**
     * Names with a dot are full class names; a bare name is tried in android.widget, then
     * android.view, e.g. View falls through to android.view.View.
     */
    private static Class<?> viewClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        try {
            return Class.forName("android.widget." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName("android.view." + name);
        }
    }
}
