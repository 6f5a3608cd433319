/*
 * Joins Entity and Runnable, adding no members of its own.
 */
package unnamed;

public interface RunnableSprite extends Entity, Runnable {
}
