package protocol;

/**
 * Authentication parameters; only passed around.
 */
public class AuthParams {
}
