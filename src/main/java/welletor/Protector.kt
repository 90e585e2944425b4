/*
 * Callback that takes a file descriptor and reports success as a Boolean.
 */
package welletor

interface Protector {
    fun protect(fd: Int): Boolean
}
