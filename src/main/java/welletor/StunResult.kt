/*
 * Result of stunTest and stunLegacyTest: host, NAT details and error text.
 */
package welletor

class StunResult {
    var host = ""
    var natType = ""
    var natMapping = ""
    var natFiltering = ""
    var error = ""
}
