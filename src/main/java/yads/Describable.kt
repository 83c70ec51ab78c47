/*
 * Anything that can give a text description of itself through describe.
 */
package yads

interface Describable {
    fun describe(): String
}
