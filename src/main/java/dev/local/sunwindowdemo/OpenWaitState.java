/*
 * Decides whether a waiting prompt for an open request should be shown, hidden or kept, and
 * remembers the last cancelled token so that request is not shown again.
 */
package dev.local.sunwindowdemo;

final class OpenWaitState {
    enum Change {KEEP, HIDE, SHOW}

    record Request(String token, String pkg) {}

    private Request current;
    private String cancelledToken;

    Change update(
            boolean waiting,
            boolean support,
            boolean enabled,
            boolean foreground,
            String token,
            String pkg
    ) {
        if (!waiting) return Change.KEEP;
        if (!support || !enabled) {
            hide();
            return Change.HIDE;
        }
        if (!foreground) return Change.KEEP;
        // Repeated updates with the current token, or with the token last passed to cancel, return
        // KEEP; token must be non-null here, because token.equals is called on it.
        if (token.equals(cancelledToken)
                || current != null && token.equals(current.token())) {
            return Change.KEEP;
        }
        current = new Request(token, pkg);
        return Change.SHOW;
    }

    String packageName() {
        return current == null ? null : current.pkg();
    }

    void hide() {
        current = null;
    }

    /**
     * Returns the request that was active, or null, and records its token so a later update with
     * it keeps the prompt hidden.
     */
    Request cancel() {
        Request value = current;
        if (value != null) cancelledToken = value.token();
        hide();
        return value;
    }

    boolean timeoutMatches(String token) {
        return current != null && current.token().equals(token);
    }
}
