/**
 * Empty Updatable implementation that declares no members of its own.
 */
public class Stub implements Updatable {
}
