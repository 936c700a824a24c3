package stubserver;

/** TODO (being written): the User service of the stub server. */
class UserService {
    UserService(StubServer server) {
    }
}
