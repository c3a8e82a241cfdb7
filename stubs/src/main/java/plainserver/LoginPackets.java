// Stand-ins for the game's other login packets, and the login crypto both ends use: RSA for the
// shared secret, AES/CFB8 with the secret as IV for the connection, and the signed hex SHA-1
// server id.
package plainserver;

import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LoginPackets {

    private LoginPackets() {
    }

    /** The server's encryption request. */
    public static final class ClientboundHelloPacket {
        /**
         * The game's request also carries a random challenge for the client to send back; this one
         * has none.
         */
        private String serverId;
        private PublicKey publicKey;

        ClientboundHelloPacket(final String serverId, final PublicKey publicKey) {
            this.serverId = serverId;
            this.publicKey = publicKey;
        }

        PublicKey publicKey() {
            return publicKey;
        }
    }

    /** The client's answer: the shared secret, encrypted with the server's public key. */
    public static final class ServerboundKeyPacket {
        /**
         * Carries only the encrypted secret; the game's packet also returns the challenge,
         * RSA-encrypted, and the server rejects the login when it does not match.
         */
        private byte[] keybytes;

        ServerboundKeyPacket(final SecretKey secretKey, final PublicKey publicKey) throws GeneralSecurityException {
            final Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            this.keybytes = cipher.doFinal(secretKey.getEncoded());
        }

        public SecretKey getSecretKey(final PrivateKey privateKey) throws GeneralSecurityException {
            final Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new SecretKeySpec(cipher.doFinal(keybytes), "AES");
        }
    }

    public static final class ClientboundLoginDisconnectPacket {
        private WrappedChatComponent reason;

        ClientboundLoginDisconnectPacket(final String reason) {
            this.reason = WrappedChatComponent.fromLegacyText(reason);
        }

        WrappedChatComponent reason() {
            return reason;
        }
    }

    /** Login success. */
    public static final class ClientboundGameProfilePacket {
        private GameProfile gameProfile;

        ClientboundGameProfilePacket(final GameProfile gameProfile) {
            this.gameProfile = gameProfile;
        }

        GameProfile gameProfile() {
            return gameProfile;
        }
    }

    static Cipher cipher(final int mode, final SecretKey key) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
        return cipher;
    }

    static String serverId(final SecretKey secretKey, final PublicKey publicKey) throws GeneralSecurityException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(secretKey.getEncoded());
        digest.update(publicKey.getEncoded());
        return new BigInteger(digest.digest()).toString(16);
    }
}
