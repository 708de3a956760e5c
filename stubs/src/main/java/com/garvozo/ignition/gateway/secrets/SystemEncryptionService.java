// Stand-in for the gateway host: encrypts secrets with the gateway's own AES key (AES-GCM, random IV).
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SystemEncryptionService {
    private final SecretKey key;

    public SystemEncryptionService() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            JsonObject json = new JsonObject();
            json.addProperty("iv", Base64.getEncoder().encodeToString(iv));
            json.addProperty("ciphertext", Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes())));
            return json;
        } catch (GeneralSecurityException e) {
            throw new SystemEncryptionServiceException(e);
        }
    }

    public Plaintext decryptFromJson(JsonElement json) throws SystemEncryptionServiceException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = Base64.getDecoder().decode(json.getAsJsonObject().get("iv").getAsString());
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return Plaintext.fromBytes(cipher.doFinal(Base64.getDecoder().decode(json.getAsJsonObject().get("ciphertext").getAsString())));
        } catch (GeneralSecurityException e) {
            throw new SystemEncryptionServiceException(e);
        }
    }
}
