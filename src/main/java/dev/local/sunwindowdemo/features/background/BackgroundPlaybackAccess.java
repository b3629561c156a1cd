/*
 * Tracks which app uids are playing media audio and reports to the host the set whose playback is
 * treated as live. The playback callback rebuilds `playing`, and refresh derives reviewable
 * candidate groups from it. The probe then reads the AudioFlinger dump on its own thread and posts
 * the parsed tracks back to finish on host.worker. A uid is confirmed stale, and dropped from the
 * published set, when all of its mixer tracks are idle and their frame values stay unchanged
 * across two samples. Changing a candidate group discards its review, so confirmation always needs
 * two fresh samples.
 */
package dev.local.sunwindowdemo.features.background;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackgroundPlaybackAccess {
    /**
     * Probe delays chosen by schedule: a first sample soon after candidates change, a quicker
     * follow-up while a uid awaits confirmation, and a slow recheck otherwise.
     */
    private static final long FIRST_SAMPLE_MS = 750L;
    private static final long CONFIRM_MS = 2_000L;
    private static final long RECHECK_MS = 20_000L;
    /**
     * A dump must be fully read within 900 ms and stay below 256 KiB, or readTracks throws.
     */
    private static final int DUMP_TIMEOUT_MS = 900;
    private static final int MAX_DUMP_BYTES = 256 * 1024;
    // One track row of an output thread table in the AudioFlinger dump.
    private static final Pattern TRACK_ROW = Pattern.compile(
        "^\\s*(?:F\\d+\\s+S\\s+|[A-Za-z][\\w+-]*\\s+)?(\\d+)\\s+(yes|no)\\s+(\\d+)/\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)"
            + "\\s+.*?\\s+(?:true|false)\\s+([0-9A-Fa-f]{8})\\s+\\d+\\s+\\d+\\s+.*$"
    );

    private final BackgroundHost host;
    /**
     * Stays null when ServiceManager.checkService cannot be resolved; refresh then builds no
     * candidates, so no probe ever runs.
     */
    private final Method serviceLookup;
    /**
     * A single daemon thread at background priority keeps the blocking dump read off host.worker;
     * together with inFlight, at most one probe runs at a time.
     */
    private final Executor probeWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, "NativeComplements-AudioProbe");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable refresh = this::refresh;
    private final Runnable probe = this::probe;

    /**
     * Active media players per app uid, replaced as a whole on each successful callback.
     */
    private Map<Integer, Set<Player>> playing = Map.of();
    /**
     * Group instances are reused when unchanged, so the identity checks in currentReview and
     * finish show whether a group was replaced.
     */
    private Map<Integer, Group> candidates = Map.of();
    /**
     * Last idle-frame sample per candidate uid, kept only while its group stays the same.
     */
    private final Map<Integer, Review> reviews = new HashMap<>();
    /**
     * True from the moment probe hands work to probeWorker until finish runs on host.worker.
     */
    private boolean inFlight;
    /**
     * One-shot flags, so each kind of report reaches the host at most once.
     */
    private boolean probeFailureReported;
    private boolean stalePlaybackReported;

    BackgroundPlaybackAccess(BackgroundHost host) {
        this.host = host;
        Method serviceLookup = null;
        try {
            serviceLookup = BackgroundHost.method(
                Class.forName("android.os.ServiceManager"),
                "checkService",
                IBinder.class,
                String.class
            );
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // The failure is reported and construction continues; serviceLookup stays null and
            // playback tracking still works without probing.
            host.unavailable("PLAYBACK_PROBE", failure);
        }
        this.serviceLookup = serviceLookup;
    }

    void connect(Context context) throws ReflectiveOperationException {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        Class<AudioPlaybackConfiguration> type = AudioPlaybackConfiguration.class;
        Method uid = BackgroundHost.method(type, "getClientUid", int.class);
        Method active = BackgroundHost.method(type, "isActive", boolean.class);
        // Null when pid, session or interface id cannot be read; players then carry -1 values,
        // which refresh rejects.
        Method[] metadata = playerMetadata(type);
        AudioManager.AudioPlaybackCallback callback = new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configurations) {
                Map<Integer, Set<Player>> current = new HashMap<>();
                try {
                    for (AudioPlaybackConfiguration configuration : configurations) {
                        // Only active players whose usage is USAGE_MEDIA are counted.
                        if (!(boolean) active.invoke(configuration)
                            || configuration.getAudioAttributes().getUsage() != AudioAttributes.USAGE_MEDIA) {
                            continue;
                        }
                        int playbackUid = (int) uid.invoke(configuration);
                        // Only regular app uids are tracked.
                        if (playbackUid < 10_000 || playbackUid >= 100_000) {
                            continue;
                        }
                        Player player;
                        if (metadata == null) {
                            // A pid and session of -1 fail the pid > 1 and session > 0 test in
                            // refresh, so this uid is never reviewed.
                            player = new Player(new Owner(playbackUid, -1, -1), -1);
                        } else {
                            player = new Player(new Owner(
                                playbackUid,
                                (int) metadata[0].invoke(configuration),
                                (int) metadata[1].invoke(configuration)
                            ), (int) metadata[2].invoke(configuration));
                        }
                        // One uid may own several players; they are grouped in one set.
                        current.computeIfAbsent(playbackUid, ignored -> new HashSet<>()).add(player);
                    }
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    // On failure the previous `playing` map is kept, readiness is withdrawn, and
                    // the refresh republishes from the old data.
                    host.playbackReady(false);
                    refresh();
                    host.unavailable("PLAYBACK", failure);
                    return;
                }
                // `playing` is replaced before refresh, so candidates and the published set
                // reflect the new list before readiness is signalled.
                playing = current;
                refresh();
                host.playbackReady(true);
            }
        };
        audioManager.registerAudioPlaybackCallback(callback, host.worker);
        // Seeds state from the configurations already active at registration, since the callback
        // otherwise fires only on later changes.
        callback.onPlaybackConfigChanged(audioManager.getActivePlaybackConfigurations());
    }

    private Method[] playerMetadata(Class<AudioPlaybackConfiguration> type) {
        try {
            return new Method[]{
                BackgroundHost.method(type, "getClientPid", int.class),
                BackgroundHost.method(type, "getSessionId", int.class),
                BackgroundHost.method(type, "getPlayerInterfaceId", int.class)
            };
        } catch (ReflectiveOperationException | RuntimeException failure) {
            host.unavailable("PLAYBACK_METADATA", failure);
            return null;
        }
    }

    void refreshLater() {
        // Removing any pending refresh first coalesces repeated requests into one run.
        host.worker.removeCallbacks(refresh);
        host.worker.post(refresh);
    }

    private void refresh() {
        Map<Integer, Group> next = new HashMap<>();
        if (serviceLookup != null) {
            playing.forEach((uid, players) -> {
                // A uid qualifies only if the host allows review and every one of its players has
                // pid > 1 and session > 0; a single player without metadata excludes the whole
                // uid.
                if (host.canReviewPlayback(uid) && players.stream().allMatch(p -> p.owner.pid > 1 && p.owner.session > 0)) {
                    Group group = new Group(Set.copyOf(players), host.playbackReviewChange(uid));
                    Group previous = candidates.get(uid);
                    // Reusing the equal previous instance keeps the identity that currentReview
                    // compares with ==.
                    next.put(uid, group.equals(previous) ? previous : group);
                }
            });
        }
        // Reviews are dropped for uids that left or whose group changed, so their confirmation
        // restarts. The probe is then rescheduled at FIRST_SAMPLE_MS.
        if (!candidates.equals(next)) {
            reviews.keySet().removeIf(uid -> !next.containsKey(uid)
                || !next.get(uid).equals(candidates.get(uid)));
            candidates = next;
            schedule(FIRST_SAMPLE_MS);
        }
        // Publishes even when candidates are unchanged, because `playing` itself may have changed.
        publish();
    }

    private void publish() {
        // Starts from every playing uid and removes only those with a confirmed, still-current
        // review. For example, if playing is {10050, 10060} and 10060 is confirmed, the host
        // receives {10050}.
        Set<Integer> protectedUids = new HashSet<>(playing.keySet());
        reviews.forEach((uid, review) -> {
            if (review.confirmed && currentReview(uid, candidates.get(uid))) {
                protectedUids.remove(uid);
            }
        });
        host.playback(Set.copyOf(protectedUids));
    }

    private boolean currentReview(int uid, Group group) {
        // Current only while the group is the very instance now in candidates, the host still
        // allows review, and the host's review-change value is unchanged.
        return group != null
            && group == candidates.get(uid)
            && host.canReviewPlayback(uid)
            && group.reviewChange == host.playbackReviewChange(uid);
    }

    private void schedule(long delay) {
        host.worker.removeCallbacks(probe);
        // Nothing is queued while a probe is in flight or there is nothing to review; finish
        // reschedules once the probe returns.
        if (!inFlight && !candidates.isEmpty()) {
            host.worker.postDelayed(probe, delay);
        }
    }

    private void probe() {
        // This snapshot lets finish tell whether candidates were replaced while the dump was being
        // read.
        Map<Integer, Group> sampled = candidates;
        if (inFlight || sampled.isEmpty()) {
            return;
        }
        inFlight = true;
        probeWorker.execute(() -> {
            final Map<Track, Sample> tracks;
            try {
                tracks = readTracks();
            } catch (Exception failure) {
                // Failures are handled on host.worker like results: reported once, then finished
                // with no tracks. That removes every current review, so nothing is confirmed
                // stale.
                host.worker.post(() -> {
                    if (!probeFailureReported) {
                        host.unavailable("PLAYBACK_PROBE", failure);
                    }
                    probeFailureReported = true;
                    finish(sampled, Map.of());
                });
                return;
            }
            host.worker.post(() -> finish(sampled, tracks));
        });
    }

    private void finish(Map<Integer, Group> sampled, Map<Track, Sample> tracks) {
        inFlight = false;
        boolean confirm = false;
        for (var entry : sampled.entrySet()) {
            int uid = entry.getKey();
            Group group = entry.getValue();
            // Skips groups that were replaced, or lost review permission, while the probe ran.
            if (!currentReview(uid, group)) {
                continue;
            }
            Set<Owner> owners = new HashSet<>();
            group.players.forEach(player -> owners.add(player.owner));
            Map<Track, String> idle = inactiveFrames(owners, tracks);
            // Any active track, non-mixer track or owner without a track ends the review for this
            // uid.
            if (idle.isEmpty()) {
                reviews.remove(uid);
                continue;
            }
            Review previous = reviews.get(uid);
            // Idle frames unchanged since the previous sample confirm a stale player.
            boolean confirmed = previous != null && previous.idleFrames.equals(idle);
            reviews.put(uid, new Review(idle, confirmed));
            if (confirmed && !stalePlaybackReported) {
                host.freezerEvent("STALE_PLAYBACK_CONFIRMED");
                stalePlaybackReported = true;
            }
            // Any uid seeing its first idle sample makes the next probe come after CONFIRM_MS
            // rather than RECHECK_MS.
            confirm |= !confirmed;
        }
        publish();
        boolean newCandidate = candidates.entrySet().stream()
            .anyMatch(entry -> entry.getValue() != sampled.get(entry.getKey()));
        // For example, an unchanged candidate set with one newly idle uid gives 2000 ms, a fully
        // confirmed set gives 20000 ms, and any replaced group gives 750 ms.
        schedule(newCandidate ? FIRST_SAMPLE_MS : confirm ? CONFIRM_MS : RECHECK_MS);
    }

    private Map<Track, Sample> readTracks() throws Exception {
        // Looks up the AudioFlinger service binder through the reflected checkService; a null
        // binder becomes an IOException.
        IBinder audio = (IBinder) serviceLookup.invoke(null, "media.audio_flinger");
        if (audio == null) {
            throw new IOException("AudioFlinger unavailable");
        }
        ParcelFileDescriptor[] pair = ParcelFileDescriptor.createSocketPair();
        try (ParcelFileDescriptor dumpFile = pair[0]) {
            // The write end is closed right away so the reader sees end of stream.
            try (ParcelFileDescriptor writeFile = pair[1]) {
                // dumpAsync sends the dump into the socket; the read end collects it below.
                audio.dumpAsync(writeFile.getFileDescriptor(), null);
            }
            StructPollfd descriptor = new StructPollfd();
            descriptor.fd = dumpFile.getFileDescriptor();
            descriptor.events = (short) OsConstants.POLLIN;
            StructPollfd[] poll = new StructPollfd[]{descriptor};
            byte[] bytes = new byte[8192];
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            // The deadline bounds the whole read, not each poll.
            long deadline = android.os.SystemClock.elapsedRealtime() + DUMP_TIMEOUT_MS;
            while (dump.size() < MAX_DUMP_BYTES) {
                int remaining = (int) (deadline - android.os.SystemClock.elapsedRealtime());
                // A poll result of 0 means no data arrived within the remaining time.
                if (remaining <= 0 || Os.poll(poll, remaining) == 0) {
                    throw new IOException("AudioFlinger timeout");
                }
                // The read length is capped so the buffer never exceeds MAX_DUMP_BYTES; reaching
                // the cap leaves the loop and throws.
                int read = Os.read(descriptor.fd, bytes, 0, Math.min(bytes.length, MAX_DUMP_BYTES - dump.size()));
                // A read of 0 marks end of stream, so the complete dump is parsed.
                if (read <= 0) {
                    return parseTracks(dump.toString(StandardCharsets.UTF_8.name()));
                }
                dump.write(bytes, 0, read);
            }
            throw new IOException("AudioFlinger snapshot too large");
        }
    }

    /**
     * Parses the dump line by line, tracking the current section, thread kind and table state.
     */
    static Map<Track, Sample> parseTracks(String dump) {
        Map<Track, Sample> tracks = new HashMap<>();
        boolean inThreads = false;
        boolean table = false;
        boolean output = false;
        boolean mixer = false;
        for (String line : dump.split("\\R")) {
            String text = line.strip();
            // Only the "thread dump" section is scanned; the next BEGIN header after it stops
            // parsing.
            if (text.startsWith("## BEGIN")) {
                if (inThreads) {
                    break;
                }
                inThreads = text.equals("## BEGIN thread dump");
                continue;
            }
            if (!inThreads) {
                continue;
            }
            if (text.startsWith("Output thread ") || text.startsWith("Input thread ")
                || text.startsWith("Record thread ") || text.startsWith("Mmap thread ")) {
                // Any thread header resets the table state. Only output threads get their tables
                // parsed, and mixer marks those whose header ends with "(MIXER):".
                output = text.startsWith("Output thread ");
                mixer = output && text.endsWith("(MIXER):");
                table = false;
            }
            // The header must sit at a four-space indent on the raw line and name both columns
            // before rows are read.
            if (output && line.startsWith("    Type ")
                && text.contains("Client(pid/uid)") && text.contains("Server FrmCnt")) {
                table = true;
                continue;
            }
            if (!table) {
                continue;
            }
            Matcher row = TRACK_ROW.matcher(line);
            // The first row that does not match ends the table until the next header.
            if (!row.matches()) {
                table = false;
                continue;
            }
            // The uid is the number after the slash, the pid the number before it, and the session
            // the number after that. The track id is the first number and the port follows the
            // session.
            Owner owner = new Owner(
                Integer.parseInt(row.group(4)),
                Integer.parseInt(row.group(3)),
                Integer.parseInt(row.group(5))
            );
            Track track = new Track(owner, Integer.parseInt(row.group(1)), Integer.parseInt(row.group(6)));
            Sample sample = new Sample(row.group(2).equals("yes"), mixer, row.group(7));
            Sample previous = tracks.put(track, sample);
            // Conflicting rows for the same track are treated as active.
            if (previous != null && !previous.equals(sample)) {
                tracks.put(track, new Sample(true, false, ""));
            }
        }
        return tracks;
    }

    /**
     * Returns idle frame values only if every owner has at least one track and all of their tracks
     * are idle mixer tracks. For example, with owners {A, B} and idle tracks only for A, audible
     * {A} differs from {A, B}, so the result is empty.
     */
    static Map<Track, String> inactiveFrames(Set<Owner> players, Map<Track, Sample> tracks) {
        Set<Owner> audible = new HashSet<>();
        Map<Track, String> idle = new HashMap<>();
        for (var entry : tracks.entrySet()) {
            Track track = entry.getKey();
            if (!players.contains(track.owner)) {
                continue;
            }
            Sample sample = entry.getValue();
            // A single active or non-mixer track of any owner aborts the whole review.
            if (sample.active || !sample.mixer) {
                return Map.of();
            }
            audible.add(track.owner);
            idle.put(track, sample.frames);
        }
        return audible.equals(players) ? idle : Map.of();
    }

    /**
     * interfaceId separates several players under the same owner.
     */
    private record Player(Owner owner, int interfaceId) {
    }

    /**
     * reviewChange is the host's value when the group was built; currentReview requires it
     * unchanged.
     */
    private record Group(Set<Player> players, long reviewChange) {
    }

    /**
     * confirmed means the idle frames equal those of the previous sample for the same group.
     */
    private record Review(Map<Track, String> idleFrames, boolean confirmed) {
    }

    /**
     * Matches playback configurations to dump rows by uid, pid and session together.
     */
    record Owner(int uid, int pid, int session) {
    }

    record Track(Owner owner, int id, int port) {
    }

    /**
     * frames is the raw eight-hex-digit field, compared as text; active true with empty frames
     * marks conflicting rows.
     */
    record Sample(boolean active, boolean mixer, String frames) {
    }
}
