/**
 * Made by RaceScreen when a level starts; holds nothing.
 */
public final class Bootstrap {
}
