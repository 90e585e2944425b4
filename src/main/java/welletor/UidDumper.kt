/*
 * Interface for looking up a uid from connection details and a package name from a uid.
 */
package welletor

interface UidDumper {

    fun getPackageName(uid: Int): String

    fun dumpUid(ipProto: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int): Int
}
