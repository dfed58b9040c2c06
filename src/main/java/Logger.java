/**
 * Prints an error message to standard output behind a fixed prefix.
 */
public final class Logger {
    public static final void error(String message) {
        System.out.println("ERROR >> " + message);
    }
}
