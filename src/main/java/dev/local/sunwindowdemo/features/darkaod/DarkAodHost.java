/*
 * Hooks the SystemUI doze service and state machine so that, while the light sensor reports
 * darkness and proximity reads far, a request for the always-on display is redirected to the
 * paused AOD state, and that pause is undone once light returns. install() resolves members
 * through DarkAodAccess, then hooks service creation, service destruction, the machine's
 * transitionTo and, optionally, proximity alerts. Each service created on the default display gets
 * a Session. The Session reads settings on a background thread, listens to the light sensor, feeds
 * DarkAodPolicy and arms wake-up alarms; its decisions are funneled onto the main looper through
 * mainEvaluate(). Any reflective or runtime error calls failure(), which disables the session so
 * doze runs unchanged.
 */
package dev.local.sunwindowdemo.features.darkaod;

import android.app.AlarmManager;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class DarkAodHost {
    private final XposedModule module;
    private final DarkAodAccess access;
    /**
     * Sensor callbacks, alarms and evaluations all run on this main-looper handler; only
     * readSettings and the observer cleanup run on the session's reader thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The single live session; replaced on each connect and cleared by Session.close().
     */
    private Session session;

    private DarkAodHost(XposedModule module, DarkAodAccess access) {
        this.module = module;
        this.access = access;
    }

    public static void install(XposedModule module, ClassLoader loader) {
        ArrayList<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            DarkAodAccess access = new DarkAodAccess(loader);
            DarkAodHost host = new DarkAodHost(module, access);
            Class<?> caller = access.transition.getDeclaringClass();
            // Deoptimizes every requestState method and transitionTo itself, the paths through
            // which doze requests reach transitionTo, so those calls are seen by the hook;
            // installation aborts if any deoptimization fails.
            for (Method method : caller.getDeclaredMethods()) {
                if (method.getName().equals("requestState") || method.equals(access.transition)) {
                    if (!module.deoptimize(method)) throw new IllegalStateException("Doze caller deoptimization failed");
                }
            }

            // connect runs after the original onCreate has set up the machine; connection errors
            // only disable the session and never affect the service's own result.
            hooks.add(module.hook(access.create).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            host.connect((Context) chain.getThisObject());
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            host.failure();
                        }
                        return result;
                    }));
            // The session is closed before the original onDestroy runs, and only when it belongs
            // to this exact service instance.
            hooks.add(module.hook(access.destroy).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        try {
                            if (host.session != null && host.session.context == chain.getThisObject())
                                host.session.close();
                        } catch (RuntimeException ignored) {
                            host.failure();
                        }
                        return chain.proceed();
                    }));
            hooks.add(module.hook(access.transition).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Session s = host.session;
                        Object requested = chain.getArg(0);
                        Object target = requested;
                        boolean claimed = false;
                        // Only the session's own machine is redirected; target() may swap a
                        // DOZE_AOD request for a paused state, and the original then runs with the
                        // swapped state and the unchanged second argument.
                        if (s != null && s.alive && s.machine == chain.getThisObject()) {
                            try {
                                target = s.target(requested);
                                // The swap counts as a claim only when DOZE_AOD was requested,
                                // redirected and proximity read definitely far; e.g. machine in
                                // DOZE_AOD, policy dark, proximity far: target gives
                                // DOZE_AOD_PAUSING, the state afterwards reads DOZE_AOD_PAUSING,
                                // so claim() sets owned.
                                claimed = requested == access.aod && target != requested
                                        && Boolean.FALSE.equals(access.near(s.prox));
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                host.failure();
                                // On error the unmodified request goes through, so doze behaves as
                                // if unhooked.
                                target = requested;
                            }
                        }
                        Object result = target == requested ? chain.proceed()
                                : chain.proceed(new Object[]{target, chain.getArg(1)});
                        // Rechecked because target() may have closed the session through
                        // validOwner().
                        if (s != null && s.alive && s.machine == chain.getThisObject()) {
                            try {
                                Object actual = access.state.get(s.machine);
                                if (claimed && access.isPaused(actual)) s.claim();
                                // FINISH ends the session; leaving both the paused and pulsing
                                // states drops ownership, so a later restore only undoes a pause
                                // this session made.
                                if ("FINISH".equals(access.name(actual))) s.close();
                                else {
                                    if (!access.isPaused(actual) && !access.name(actual).contains("PULS"))
                                        s.owned = false;
                                    s.mainEvaluate();
                                }
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                host.failure();
                            }
                        }
                        return result;
                    }));
            // Only when both proximity handles resolved: onSensorEvent is deoptimized so its calls
            // into alertListeners reach the hook, and after each alert the owning session
            // re-evaluates, so a change to far can apply or release a pause.
            if (access.proximityChanged != null) {
                try {
                    if (!module.deoptimize(access.proximityEvent))
                        throw new IllegalStateException("Proximity caller deoptimization failed");
                    hooks.add(module.hook(access.proximityChanged)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                Session s = host.session;
                                if (s != null && s.prox == chain.getThisObject())
                                    s.mainEvaluate();
                                return result;
                            }));
                } catch (RuntimeException | LinkageError ignored) {
                    host.log("PROXIMITY_RECHECK_UNAVAILABLE");
                }
            }
            host.log("HOOK_READY");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Any install failure unhooks what was already hooked, so no partial set stays active.
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (RuntimeException ignoredCleanup) {
                }
            }
            module.log(Log.WARN, "NativeDarkAod", "INSTALL_FAILED_NATIVE");
        }
    }

    private void connect(Context service) throws ReflectiveOperationException {
        // Only the main thread and the default display get a session; doze services on other
        // displays are left alone.
        if (Looper.myLooper() != Looper.getMainLooper() || service.getDisplay() == null
                || service.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY)
            return;
        // A new service replaces any earlier session, which releases its sensor, alarm and
        // observer first.
        if (session != null) session.close();
        Object machine = access.machine.get(service);
        // Returns with no session, since close() above has already cleared the old one.
        if (machine == null) return;
        // If no DozeTriggers part exists, this throws before session is set, so the caller's
        // failure() finds no session and does nothing.
        Session next = new Session(service, machine, access.proximity(machine));
        session = next;
        next.start();
    }

    private void failure() {
        Session s = session;
        // Runs once per session: marking it failed makes target() pass requests through. The light
        // sensor and alarm stop, and the queued evaluation treats a failed session as not dark, so
        // a pause it owns can still be restored.
        if (s != null && !s.failed) {
            log("UNAVAILABLE_NATIVE");
            s.failed = true;
            s.enabled = false;
            s.policy.reset();
            s.stopLight();
            s.mainEvaluate();
        }
    }

    private void log(String event) {
        try {
            // Logging errors are swallowed so they never escape into hook code.
            module.log(Log.INFO, "NativeDarkAod", event);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Pauses only when dark and DOZE_AOD is requested, and either the machine is already pausing
     * or paused, or it is in DOZE_AOD or DOZE_PULSE_DONE with proximity definitely far; e.g. dark,
     * DOZE_PULSE_DONE, near null gives false, and with near FALSE gives true.
     */
    static boolean wantsPause(boolean dark, String current, String requested, Boolean near) {
        return dark && "DOZE_AOD".equals(requested)
                && ((("DOZE_AOD".equals(current) || "DOZE_PULSE_DONE".equals(current))
                && Boolean.FALSE.equals(near)) || "DOZE_AOD_PAUSING".equals(current)
                || "DOZE_AOD_PAUSED".equals(current));
    }

    /**
     * With owned set, going from DOZE_PULSE_DONE back to DOZE_AOD stays paused even when proximity
     * is unknown or near, so a pulse does not end an owned pause.
     */
    static boolean wantsPause(boolean dark, String current, String requested, Boolean near, boolean owned) {
        return wantsPause(dark, current, requested, near)
                || owned && dark && "DOZE_PULSE_DONE".equals(current)
                && "DOZE_AOD".equals(requested);
    }

    /**
     * Restores only a pause this session owns, once it is no longer dark and proximity is
     * definitely far.
     */
    static boolean wantsRestore(boolean owned, boolean dark, String state, Boolean near) {
        return owned && !dark && Boolean.FALSE.equals(near)
                && ("DOZE_AOD_PAUSING".equals(state) || "DOZE_AOD_PAUSED".equals(state));
    }

    /**
     * Per-service state: the machine and proximity sensor it controls, the settings, the light
     * listener, the alarm and ownership of a pause; alive is volatile because the reader thread
     * reads it while the main thread clears it.
     */
    private final class Session implements SensorEventListener {
        // Android user id of this process.
        final int processUser = android.os.Process.myUid() / 100000;
        final Context context;
        final Object machine;
        final Object prox;
        final SensorManager sensors;
        final AlarmManager alarms;
        Handler reader;
        ContentObserver observer;
        volatile boolean alive = true;
        boolean enabled;
        boolean failed;
        boolean listening;
        /**
         * True while the current paused state was entered by this session; a restore is attempted
         * only then.
         */
        boolean owned;
        boolean observing;
        /**
         * Elapsed-realtime time of the armed alarm, or -1 when none is armed; compared with the
         * policy deadline to avoid re-arming.
         */
        long scheduled = -1L;
        float darkLux;
        float brightLux;
        final DarkAodPolicy policy = new DarkAodPolicy();
        final HandlerThread thread = new HandlerThread("NativeDarkAodConfig");
        /**
         * Wraps evaluate() for posting: it is skipped after close, and errors go to failure().
         */
        final Runnable evaluate = () -> {
            if (!alive) return;
            try {
                evaluate();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                failure();
            }
        };
        /**
         * Fires at the policy deadline on the main handler, so a pending dark or bright switch
         * applies even when no new light sample arrives.
         */
        final AlarmManager.OnAlarmListener alarm = () -> {
            if (!alive) return;
            scheduled = -1L;
            try {
                policy.tick(SystemClock.elapsedRealtime());
                mainEvaluate();
            } catch (RuntimeException ignored) {
                failure();
            }
        };
        /**
         * Kept as a single instance so the observer can remove a pending reload before posting,
         * collapsing a burst of changes into one read.
         */
        final Runnable reload = this::readSettings;

        Session(Context context, Object machine, Object prox) {
            this.context = context;
            this.machine = machine;
            this.prox = prox;
            sensors = context.getSystemService(SensorManager.class);
            alarms = context.getSystemService(AlarmManager.class);
        }

        /**
         * Must run once, before any reload; the reader looper backs both the observer and the
         * settings reads, keeping provider calls off the main thread.
         */
        void start() {
            thread.start();
            reader = new Handler(thread.getLooper());
            observer = new ContentObserver(reader) {
                @Override
                public void onChange(boolean selfChange) {
                    reader.removeCallbacks(reload);
                    reader.post(reload);
                }
            };
            reader.post(reload);
        }

        /**
         * Runs on the reader thread: registers the observer on first use, asks the provider for
         * the current values, validates them and posts the result to the main thread.
         */
        void readSettings() {
            if (!alive) return;
            boolean next = false;
            float nextDark = 0f;
            // These defaults are what gets posted when the read fails, with enabled left false.
            float nextBright = 5f;
            try {
                Uri uri = Uri.parse("content://dev.nativecomplements.module.darkaod");
                if (!observing) {
                    context.getContentResolver().registerContentObserver(uri, false, observer);
                    observing = true;
                }
                Bundle data = context.getContentResolver().call(uri, "system", null, null);
                if (data == null) throw new IllegalStateException("Missing config");
                nextDark = data.getFloat("dark_lux", 0f);
                nextBright = data.getFloat("bright_lux", 5f);
                // Enabled only with finite values, dark lux within 0..5, and bright lux at least
                // the larger of 5 and dark + 3; e.g. dark 2 needs bright ≥ 5, and dark 4 needs
                // bright ≥ 7.
                next = data.getBoolean("enabled", false) && Float.isFinite(nextDark)
                        && Float.isFinite(nextBright) && nextDark >= 0f && nextDark <= 5f
                        && nextBright >= Math.max(5f, nextDark + 3f);
            } catch (RuntimeException ignored) {
                log("CONFIG_UNAVAILABLE_NATIVE");
                // Retries every five seconds while alive; the disabled defaults are applied in the
                // meantime.
                if (alive) reader.postDelayed(reload, 5_000L);
            }
            boolean desired = next;
            float low = nextDark;
            float high = nextBright;
            main.post(() -> {
                if (!alive) return;
                if (enabled != desired || darkLux != low || brightLux != high) {
                    // A failed session never turns back on, whatever the settings say.
                    enabled = desired && !failed;
                    darkLux = low;
                    brightLux = high;
                    policy.configure(enabled, low, high);
                    log("CONFIG enabled=" + enabled);
                }
                mainEvaluate();
            });
        }

        boolean validOwner() throws ReflectiveOperationException {
            // Valid only while the service is still on the default display and the tracker's user
            // is the process user; otherwise the session closes and callers pass requests through.
            boolean ownerValid = context.getDisplay() != null
                    && context.getDisplay().getDisplayId() == Display.DEFAULT_DISPLAY
                    && ((Integer) access.userId.invoke(access.tracker.get(machine)))
                    .intValue() == processUser;
            if (ownerValid) return true;
            close();
            return false;
        }

        /**
         * Returns the request unchanged unless every gate holds; when it pauses, it keeps the
         * current state if that is already paused, and otherwise returns DOZE_AOD_PAUSING.
         */
        Object target(Object requested) throws ReflectiveOperationException {
            if (!validOwner()) return requested;
            if (!enabled || failed || !policy.isDark() || requested != access.aod
                    || !access.allowed(machine, processUser)) return requested;
            Object current = access.state.get(machine);
            if (!DarkAodHost.wantsPause(policy.isDark(), access.name(current),
                    access.name(requested), access.near(prox), owned)) return requested;
            return access.isPaused(current) ? current : access.pausing;
        }

        void mainEvaluate() {
            // Removing before posting leaves at most one pending evaluation.
            main.removeCallbacks(evaluate);
            if (alive) main.post(evaluate);
        }

        /**
         * Keeps the light sensor on only in AOD, paused or pulsing states while allowed, and syncs
         * the alarm. Only with an empty queue and proximity definitely far does it request a pause
         * from DOZE_AOD, or restore an owned pause.
         */
        void evaluate() throws ReflectiveOperationException {
            if (!validOwner()) return;
            Object current = access.state.get(machine);
            boolean steady = current == access.aod || access.isPaused(current);
            boolean allowed = access.allowed(machine, processUser);
            if (!allowed) owned = false;
            boolean pulse = access.name(current).contains("PULS");
            if (enabled && !failed && (steady || pulse) && allowed) startLight();
            else stopLight();
            schedule();
            if (!steady || !access.idle(machine)
                    || !allowed || !Boolean.FALSE.equals(access.near(prox))) return;
            if (enabled && !failed && policy.isDark() && current == access.aod) {
                // Ownership is kept only once the pause has actually been committed.
                access.request.invoke(machine, access.pausing);
                if (access.isPaused(access.state.get(machine))) claim();
            } else if (wantsRestore(owned, enabled && !failed && policy.isDark(),
                    access.name(current), access.near(prox))) {
                // Ownership is dropped only once the machine actually reaches DOZE_AOD; otherwise
                // a later evaluation tries again.
                access.request.invoke(machine, access.aod);
                if (access.state.get(machine) == access.aod) {
                    owned = false;
                    log("OWNED_RELEASED");
                }
            }
        }

        void claim() {
            if (!owned) log("OWNED_PAUSE");
            owned = true;
        }

        void startLight() {
            if (listening) return;
            Sensor light = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_LIGHT, true);
            // Needs a wake-up light sensor and an alarm service; without them, or if registration
            // fails, the session is marked failed and never pauses again.
            if (light == null || !light.isWakeUpSensor() || alarms == null
                    || !sensors.registerListener(this, light,
                            SensorManager.SENSOR_DELAY_NORMAL, main)) {
                failed = true;
                enabled = false;
                policy.reset();
                log("WAKE_SENSOR_UNAVAILABLE_NATIVE");
                return;
            }
            listening = true;
            log("LISTENING");
        }

        void stopLight() {
            if (listening) {
                sensors.unregisterListener(this);
                log("STOP");
            }
            listening = false;
            // The policy reset means that after re-registration, darkness must hold again for the
            // full delay before a pause.
            policy.reset();
            cancelAlarm();
        }

        void schedule() {
            long deadline = policy.deadline();
            // Re-arms only when the policy deadline changed; a deadline of -1 just cancels.
            if (deadline == scheduled) return;
            cancelAlarm();
            if (deadline >= 0 && alive) {
                alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline,
                        "NativeDarkAod", alarm, main);
                scheduled = deadline;
            }
        }

        void cancelAlarm() {
            if (scheduled >= 0 && alarms != null) alarms.cancel(alarm);
            scheduled = -1L;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!alive || !listening) return;
            // Empty, non-finite or negative readings reset the policy to not dark instead of being
            // ignored.
            if (event.values.length == 0 || !Float.isFinite(event.values[0]) || event.values[0] < 0) {
                policy.reset();
            } else {
                policy.sample(event.values[0], SystemClock.elapsedRealtime());
            }
            mainEvaluate();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * close() does nothing after the first call. Observer removal and thread shutdown are
         * posted to the reader after its queue is cleared, so they run after any settings read
         * already in progress.
         */
        void close() {
            if (!alive) return;
            alive = false;
            owned = false;
            stopLight();
            main.removeCallbacks(evaluate);
            if (reader != null) {
                reader.removeCallbacksAndMessages(null);
                reader.post(() -> {
                    if (observing) {
                        try {
                            context.getContentResolver().unregisterContentObserver(observer);
                        } catch (RuntimeException ignored) {
                        }
                    }
                    thread.quitSafely();
                });
            }
            // Clears the host's reference only if no newer session replaced this one.
            if (DarkAodHost.this.session == this) DarkAodHost.this.session = null;
        }
    }
}
