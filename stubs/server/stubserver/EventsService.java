package stubserver;

/** TODO (being written): the Events service of the stub server. */
class EventsService {
    EventsService(StubServer server) {
    }
}
