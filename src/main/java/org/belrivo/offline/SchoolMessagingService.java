package org.belrivo.offline;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles push tokens and push messages for the app.
 */
public final class SchoolMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Token renewal is handed to SchoolPush.
        SchoolPush.renewed(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        Map<String, String> data = remote.getData();
        // Drops the message unless Alerts.own is true and its uid matches the signed-in session's
        // uid.
        if (!Alerts.own(this) || !new Session(this).uid().equals(data.get("uid"))) return;
        String id = data.get("id"), route = data.get("destination");
        // The destination must be exactly "home" or start with one of the two group prefixes, and
        // an id is required. Missing title and body fall back to defaults.
        if (id == null || route == null || (!route.equals("home")
                && !route.startsWith("school:/espace/ressources?group=")
                && !route.startsWith("school:/espace/groupes?group="))) return;
        Alerts.receivePush(this, id,
                data.getOrDefault("title", "Classe Ouverte"),
                data.getOrDefault("body", "Une nouveauté dans ton espace"),
                route);
    }
}
