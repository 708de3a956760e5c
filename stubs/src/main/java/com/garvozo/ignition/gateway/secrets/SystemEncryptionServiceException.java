// Stand-in for the gateway host: a failed encryption or decryption.
package com.garvozo.ignition.gateway.secrets;

public class SystemEncryptionServiceException extends Exception {
    public SystemEncryptionServiceException(Throwable cause) { super(cause); }
}
