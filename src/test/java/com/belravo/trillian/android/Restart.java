package com.belravo.trillian.android;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The app started again in a new process, as Android does after it has ended the app the user had left:
 * the app's screens are stopped, its threads end where they stand, its stored files and preferences stay
 * (the app's data dir, caches and external files), and its singletons go. A test class that restarts the app runs with {@link NewProcess}, which
 * gives each test a process (a Robolectric sandbox, its own load of the app's classes) that no other test
 * shares, since a restart ends the one the test ran in. The part of a test after the restart is a nested
 * class of its own, run in a new process, whose application ({@link TestTrillianApplication}) takes the
 * stored files before the app's start. The stand-in server stays up; the new process reaches it through
 * the stored server override. After the restart the test looks only at the server: the main looper it
 * runs on is the ended process's.
 */
final class Restart {

    /** Where the ended process's files are, for the new process's application. */
    static final String STORED_FILES = "trillian.restart.storedFiles";

    private Restart() {
    }

    /**
     * Ends this process's app once its pending writes are done, and runs {@code afterRestart}'s tests (a class
     * run with {@link NewProcess}) in a new one. The test calling it runs with {@link NewProcess} too.
     */
    static void newProcess(Class<?> afterRestart) throws Throwable {
        // Android ends an app the user has left: its screens are stopped first
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : new Stage[] { Stage.RESUMED, Stage.STARTED, Stage.PAUSED, Stage.RESTARTED }) {
            for (android.app.Activity screen : new java.util.ArrayList<>(screens.getActivitiesInStage(stage))) {
                if (stage == Stage.RESUMED) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
                }
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // the saves the app scheduled (AstraAccountsStorage.scheduleSave) run first: a process in the background has time for them
        java.util.concurrent.CountDownLatch scheduled = new java.util.concurrent.CountDownLatch(1);
        DelayedTaskScheduler.getInstance().scheduleOnce(DelayedTaskScheduler.getInstance().generateId(), scheduled::countDown, 300);
        scheduled.await(60, java.util.concurrent.TimeUnit.SECONDS);
        SettingsTestKit.waitForStoredSettings();
        android.app.QueuedWork.waitToFinish();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the app's threads (the stand-in server's own threads stay)
            if (thread != Thread.currentThread() && thread.getContextClassLoader() == Restart.class.getClassLoader()
                    && !thread.getName().startsWith("session-server")) {
                thread.setUncaughtExceptionHandler((t, e) -> { }); // no crash report: the process is gone
                for (int i = 0; i < 50 && thread.isAlive(); i++) {
                    thread.stop(); // again where the thread's own loop caught it
                    thread.join(100);
                }
            }
        }
        System.setProperty(STORED_FILES, RuntimeEnvironment.getApplication().getDataDir().getParent());
        try {
            // the class as the test runner outside this sandbox knows it
            Result result = new JUnitCore().run(Class.forName(afterRestart.getName(), false, JUnitCore.class.getClassLoader()));
            if (!result.wasSuccessful()) {
                throw result.getFailures().get(0).getException();
            }
            if (result.getRunCount() == 0) {
                throw new AssertionError("nothing ran after the restart");
            }
        } finally {
            System.clearProperty(STORED_FILES);
        }
    }

    /** In the new process's application, before the app's start: the ended process's files in place. */
    static void takeStoredFiles(android.content.Context app) {
        String from = System.getProperty(STORED_FILES);
        if (from == null) {
            return;
        }
        Path source = Path.of(from);
        Path target = app.getDataDir().getParentFile().toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The runner of a test class that restarts the app, and of a test's part after a restart: each test in a process of its own. */
    public static class NewProcess extends RobolectricTestRunner {

        private final String process = "process-" + System.nanoTime() + ".";

        public NewProcess(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // a configuration no other test has (a class name no code uses), so no sandbox is shared
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass(process + method.getName()).build();
        }
    }
}
