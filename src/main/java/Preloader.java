/**
 * Made by GameEngine.initGame before every round; holds nothing.
 */
public final class Preloader {
}
