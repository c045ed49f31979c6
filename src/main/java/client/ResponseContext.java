package client;

import java.util.Collection;

/**
 * The parts of a response that authentication reads.
 */
public class ResponseContext {
    private final Collection wwwAuthenticateChallenges;

    /**
     * Takes the values of the response's WWW-Authenticate headers.
     */
    public ResponseContext(Collection wwwAuthenticateChallenges) {
        this.wwwAuthenticateChallenges = wwwAuthenticateChallenges;
    }

    public Collection getWwwAuthenticateChallenges() {
        return wwwAuthenticateChallenges;
    }
}
