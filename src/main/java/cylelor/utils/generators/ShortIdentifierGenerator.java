package cylelor.utils.generators;

import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class ShortIdentifierGenerator {
    public String generate(String identifier) throws Exception {
        Objects.requireNonNull(identifier);
        return doGenerate(identifier);
    }

    private String doGenerate(String identifier) throws Exception {
        // sha1Hex always gives 40 hex characters, so every prefix up to 16 exists, and the same
        // identifier always yields the same candidates.
        String hash = generateHash(identifier);
        // Try prefixes of the SHA-1 hex digest from 8 up to 16 characters
        for (int i = 8; i < 17; i++) {
            String shortenHash = hash.substring(0, i);
            if (this.isShortIdentifierUnique(shortenHash)) {
                return shortenHash;
            }
        }
        // Reached when none of the nine prefixes passes isShortIdentifierUnique.
        throw new Exception("failed to generate unique hash");
    }

    private String generateHash(String identifier) {
        return DigestUtils.sha1Hex(identifier);
    }
    public boolean isShortIdentifierUnique(String shortIdentifier) {
        // By default no short identifier is considered unique
        return false;
    }
}
