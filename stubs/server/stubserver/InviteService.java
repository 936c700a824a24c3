package stubserver;

/** TODO (being written): the Invite service of the stub server. */
class InviteService {
    InviteService(StubServer server) {
    }
}
