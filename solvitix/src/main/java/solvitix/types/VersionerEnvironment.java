package solvitix.types;

import solvitix.project.Session;

import palio.application.session.OmeaEnvironment;
import palio.services.portal.agents.VersionerMetaData;

/**
 * The versions of an instance (local) or of its source instance, read over a versioner service.
 */
public class VersionerEnvironment extends OmeaEnvironment {

    private final boolean source;
    private Versions versions = null;

    /**
     * @param source true for the versions of the source instance (their files are executed as source files)
     */
    public VersionerEnvironment( String service, Session session, boolean source ) {
        super( VersionerMetaData.getInstance(), service, session );
        this.source = source;
    }

    public boolean isSource() {
        return source;
    }

    public Session getSession() {
        // The cast holds because the constructor accepts only a Session.
        return (Session) session;
    }

    public Versions versions() {
        // One Versions per environment, created on first use.
        if( versions == null ) versions = new Versions( this );
        return versions;
    }
}
