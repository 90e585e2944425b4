/*
 * Holds certificate text plus verify and error messages, all defaulting empty.
 */
package welletor

class CertInfo {
    var cert = ""
    var verifyError = ""
    var error = ""
}
