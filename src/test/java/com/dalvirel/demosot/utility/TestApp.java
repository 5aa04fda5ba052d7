package com.dalvirel.demosot.utility;

import com.dalvirel.demosot.stubs.BackendServer;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Robolectric creates no manifest provider, so this does what FirebaseInitProvider does on a phone
 * before the Application starts. Robolectric picks it up by its name (Test + the manifest's class).
 * Robolectric keeps one class loader for the tests of a run, so the app's static state (cached
 * device, presenters, Remote Config values) is put back as it was at the first start, as a new
 * process would have it. The backend replacement is started before the app, on a loopback port.
 */
public class TestApp extends App {
    private static Map<Field, Object> initialStatics;
    private static BackendServer backend;

    /** The backend replacement, started once; the app's server hosts point at it. */
    public static BackendServer backend() {
        if (backend == null) {
            backend = new BackendServer();
            try {
                backend.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            for (String host : new String[]{"demosot.backend", "demosot.reports", "demosot.fitbit"}) {
                System.setProperty(host, backend.url());
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        backend();      // before restoreStatics, which loads the app's classes (their hosts are read then)
        restoreStatics();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    private static void restoreStatics() {
        try {
            if (initialStatics == null) {
                initialStatics = new HashMap<>();
                for (Field field : appStaticFields()) initialStatics.put(field, field.get(null));
            } else {
                for (Map.Entry<Field, Object> e : initialStatics.entrySet()) e.getKey().set(null, e.getValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> appStaticFields() throws Exception {
        List<Field> fields = new ArrayList<>();
        ClassLoader loader = TestApp.class.getClassLoader();
        for (String root : new String[]{"com/dalvirel/demosot", "com/google/firebase/remoteconfig"}) {
            for (URL url : Collections.list(loader.getResources(root))) {
                if (url.getPath().contains("test-classes")) continue; // the tests' own state stays
                Path dir = new File(url.toURI()).toPath();
                Path base = dir;
                for (String ignored : root.split("/")) base = base.getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = base.relativize(p).toString().replace(File.separatorChar, '.');
                        Class<?> c = Class.forName(name.substring(0, name.length() - 6), true, loader);
                        for (Field f : c.getDeclaredFields()) {
                            int m = f.getModifiers();
                            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic()) {
                                f.setAccessible(true);
                                fields.add(f);
                            }
                        }
                    }
                }
            }
        }
        return fields;
    }
}
