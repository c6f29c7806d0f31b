package org.belrivo.offline;

import java.io.IOException;

/** The school's answer to a sign-in: a session cookie, or an error so that no cookie is kept. */
final class SchoolSession {
    private SchoolSession() { }
    static String authenticatedCookie(boolean ok, boolean needsVerification, String token) throws IOException {
        if (needsVerification) throw new IOException("Confirme d’abord ton adresse e-mail avec le lien reçu, puis reconnecte-toi.");
        if (!ok) throw new IOException("L’espace école a refusé la connexion.");
        return "session=" + token;
    }
}
