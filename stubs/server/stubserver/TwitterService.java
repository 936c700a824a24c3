package stubserver;

/** TODO (being written): the Twitter service of the stub server. */
class TwitterService {
    TwitterService(StubServer server) {
    }

    /** Sets twitter4j's twitter4j.* system properties so that it talks to this server. */
    static void pointTwitter4j(String base) {
    }
}
