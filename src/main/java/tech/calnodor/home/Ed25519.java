package tech.calnodor.home;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ověření podpisu Ed25519 (RFC 8032) přes BouncyCastle.
 */
final class Ed25519 {

    private Ed25519() {
    }

    /**
     * @return true, když je signature platný podpis message klíčem publicKey; podpis jiné délky dá false
     * @throws IllegalArgumentException když publicKey nemá 32 B
     */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }
}
