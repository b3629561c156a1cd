/*
 * Holds one launch request keyed by generation, hint and user, and judges whether later events
 * belong to it. Callbacks are checked against the generation before they mark dispatch or accept a
 * target, and bind then records the resulting task and package in volatile fields so other threads
 * see the latest values.
 */
package dev.local.sunwindowdemo;

final class WindowNavigation {
    static String wakeForm(String form, boolean edgeHidden, boolean prepared) {
        // Only a prepared, edge-hidden "mini" form wakes as "restore-mini"; every other
        // combination, including a null form, gives "normal".
        return prepared && edgeHidden && "mini".equals(form) ? "restore-mini" : "normal";
    }

    static final class Launch {
        final long generation;
        final String hint;
        final String expectedPackage;
        final int userId;
        final long sentAt;
        final String foregroundPackage;
        /**
         * -1 marks that no task has been bound yet; bind overwrites it.
         */
        volatile int taskId = -1;
        volatile String targetPackage;
        volatile boolean nativeTarget;
        volatile boolean dispatched;
        boolean explicitWindow;

        Launch(long generation, String hint, String expectedPackage, int userId,
               long sentAt, String foregroundPackage) {
            this.generation = generation;
            this.hint = hint;
            this.expectedPackage = expectedPackage;
            this.userId = userId;
            this.sentAt = sentAt;
            this.foregroundPackage = foregroundPackage;
        }

        boolean currentRequest(long generation, String hint, int userId) {
            return this.generation == generation && this.hint.equals(hint) && this.userId == userId;
        }

        /**
         * The generation must match, and then either the same sender or the already bound task is
         * enough.
         */
        boolean accepts(long generation, boolean sameSender, boolean sameBoundTask) {
            return this.generation == generation && (sameSender || sameBoundTask);
        }

        /**
         * A null expectedPackage accepts any package; the user and the allowed flag are always
         * required.
         */
        boolean targetAllowed(String packageName, int userId, boolean allowed) {
            return this.userId == userId
                    && allowed
                    && (expectedPackage == null || expectedPackage.equals(packageName));
        }

        /**
         * Stale generations are ignored, so a late callback from an earlier request cannot mark
         * this one dispatched.
         */
        void dispatched(long generation) {
            if (this.generation == generation) dispatched = true;
        }

        void bind(int taskId, String packageName) {
            this.taskId = taskId;
            this.targetPackage = packageName;
        }

        boolean keepNativeForeground() {
            return nativeTarget && !explicitWindow;
        }
    }
}
