// Stand-in for the gateway host: what a record migration may use: a session on the old records and the encryption service.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

public class MigrationContext {
    private final PersistenceSession session;
    private final SystemEncryptionService encryption;

    public MigrationContext(PersistenceSession session, SystemEncryptionService encryption) {
        this.session = session;
        this.encryption = encryption;
    }

    public PersistenceSession getPersistenceSession() { return session; }

    public SystemEncryptionService getSystemEncryptionService() { return encryption; }
}
