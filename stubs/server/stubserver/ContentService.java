package stubserver;

/** TODO (being written): the Content service of the stub server. */
class ContentService {
    ContentService(StubServer server) {
    }
}
